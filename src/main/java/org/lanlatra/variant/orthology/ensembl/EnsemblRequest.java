package org.lanlatra.variant.orthology.ensembl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.web.util.UriBuilder;

/**
 * Java representation of an Ensembl query for orthologs
 *
 */
public class EnsemblRequest {

  /**
   * Maps each response format to the path of the ortholog id within one homology node.
   */
  private static final Map<String, Function<JsonNode, String>> extractors = new HashMap<>();

  static {
    extractors.put("condensed", n -> n.get("id").asText());
    extractors.put("full", n -> n.get("target").get("id").asText());
  }

  private String fromSpecies;
  private File file;

  private String delimiter = ",";

  private String geneId;

  private String targetSpecies;

  /**
   * Values of zero or less mean the target_taxon parameter is left out of the request.
   */
  private int targetTaxon = -1;

  private String format = "condensed";

  private String type = "orthologues";

  private boolean reverse = false;

  public EnsemblRequest() {
  }

  public EnsemblRequest(String fromSpecies, File file, String delimiter) {
    this.fromSpecies = fromSpecies;
    this.file = file;
    this.delimiter = delimiter;
  }

  /**
   * Returns null for any format that is not in the map, and throws if format is null.
   */
  public Function<JsonNode, String> extractor() {
    return extractors.get(getFormat().toLowerCase());
  }

  public int getTargetTaxon() {
    return targetTaxon;
  }

  public void setTargetTaxon(int targetTaxon) {
    this.targetTaxon = targetTaxon;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getTargetSpecies() {
    return targetSpecies;
  }

  public void setTargetSpecies(String targetSpecies) {
    this.targetSpecies = targetSpecies;
  }

  public String getGeneId() {
    return geneId;
  }

  public void setGeneId(String geneId) {
    this.geneId = geneId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(delimiter, file, format, fromSpecies, geneId, reverse, targetSpecies, targetTaxon, type);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof EnsemblRequest)) return false;
    EnsemblRequest other = (EnsemblRequest) obj;
    return Objects.equals(delimiter, other.delimiter) && Objects.equals(file, other.file)
      && Objects.equals(format, other.format) && Objects.equals(fromSpecies, other.fromSpecies)
      && Objects.equals(geneId, other.geneId) && reverse == other.reverse
      && Objects.equals(targetSpecies, other.targetSpecies) && targetTaxon == other.targetTaxon && Objects.equals(type, other.type);
  }

  /**
   * Values go through URI template variables, so the builder encodes them. Format and type are
   * sent only when they are not null, and geneId is always used in the path.
   */
  @JsonIgnore
  public URI build(UriBuilder builder) {
    Map<String, Object> uv = new HashMap<>();
    uv.put("geneId", geneId);

    builder = builder.path("/homology/id/{geneId}");

    if (format != null) {
      builder = builder.queryParam("format", "{format}");
      uv.put("format", format);
    }
    if (type != null) {
      builder = builder.queryParam("type", "{type}");
      uv.put("type", type);
    }

    if (targetTaxon > 0) {
      builder = builder.queryParam("target_taxon", "{target_taxon}");
      uv.put("target_taxon", String.valueOf(targetTaxon));
    }

    if (targetSpecies != null) {
      builder = builder.queryParam("target_species", "{target_species}");
      uv.put("target_species", targetSpecies);
    }

    return builder.build(uv);
  }

  /**
   * @return the file
   */
  public File getFile() {
    return file;
  }

  /**
   * @param file the file to set
   */
  public void setFile(File file) {
    this.file = file;
  }

  /**
   * @return the delimiter
   */
  public String getDelimiter() {
    return delimiter;
  }

  /**
   * The delimiter to use between the gene ids to make a two column file of query gene -> ortholog gene
   *
   * @param delimiter the delimiter to set
   */
  public void setDelimiter(String delimiter) {
    this.delimiter = delimiter;
  }

  /**
   * @return the fromSpecies
   */
  public String getFromSpecies() {
    return fromSpecies;
  }

  /**
   * @param species the fromSpecies to set
   */
  public void setFromSpecies(String species) {
    this.fromSpecies = species;
  }

  /**
   * Factory method to create a request that queries for mouse ids.
   *
   * @param geneId the gene id to query for
   * @return a new request
   */
  public static EnsemblRequest toMouse(String geneId) {
    EnsemblRequest req = new EnsemblRequest();
    req.setGeneId(geneId);
    // 10090 is the NCBI taxon id for mouse.
    req.setTargetTaxon(10090);
    return req;
  }

  /**
   * Factory method to create a request that queries for orthologs for the target species
   *
   * @param geneId  the gene id to query for
   * @param species the target species
   * @return a new request
   */
  public static EnsemblRequest toSpecies(String geneId, String species) {
    EnsemblRequest req = new EnsemblRequest();
    req.setGeneId(geneId);
    req.setTargetSpecies(species);
    return req;
  }

  /**
   * Flag to reverse a file input that is gene A , gene B where this will reverse the columns that are
   * read.
   *
   * @return true if the gene column 1 and 2 should be switched
   */
  public boolean isReverse() {
    return reverse;
  }

  /**
   * @param reverse the reverse to set
   */
  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }


}
