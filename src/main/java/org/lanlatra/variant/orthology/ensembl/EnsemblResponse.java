package org.lanlatra.variant.orthology.ensembl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lanlatra.domain.Ortholog;

/**
 * Stream based response from the Ensembl rest endpoint. This can also wrap a file.
 *
 */
public class EnsemblResponse {

  private String geneId;

  /**
   * A Stream can be consumed only once, so only one of retrieveEntry, count, collect or getLines
   * can be used per response.
   */
  private Stream<Ortholog> lines;

  private String delimiter = ",";

  EnsemblResponse(String geneId, Stream<Ortholog> lines, String delimiter) {
    this.geneId = geneId;
    this.lines = lines;
    this.delimiter = delimiter;
  }

  public Map<String, Collection<Ortholog>> retrieveEntry() {
    // Collecting into a set removes duplicate orthologs.
    Collection<Ortholog> homs = lines.collect(Collectors.toSet());
    Map<String, Collection<Ortholog>> ret = new HashMap<>(1);
    ret.put(geneId, homs);
    return ret;
  }

  /**
   * @return the lines
   */
  public Stream<Ortholog> getLines() {
    return lines;
  }

  /**
   * @param lines the lines to set
   */
  public void setLines(Stream<Ortholog> lines) {
    this.lines = lines;
  }

  /**
   * @return the delimiter
   */
  public String getDelimiter() {
    return delimiter;
  }

  /**
   * @param delimiter the delimiter to set
   */
  public void setDelimiter(String delimiter) {
    this.delimiter = delimiter;
  }

  public long count() {
    return lines.count();
  }

  public Collection<Ortholog> collect() {
    return getLines().collect(Collectors.toSet());
  }

  /**
   * @return the gene id to determine orthologs against
   */
  public String getGeneId() {
    return geneId;
  }

  /**
   * @param fromGene
   */
  public void setGeneId(String fromGene) {
    this.geneId = fromGene;
  }

  /**
   * The gene id and delimiter are both null here, so callers must not rely on them.
   */
  static EnsemblResponse empty() {
    return new EnsemblResponse(null, Stream.empty(), null);
  }
}
