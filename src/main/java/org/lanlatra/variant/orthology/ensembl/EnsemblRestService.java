/*
 * Fetches orthologs for genes from the Ensembl REST homology endpoint and wraps them as
 * EnsemblResponse streams. retrieve sends one blocking GET whose path and query come from
 * EnsemblRequest.build. It reads the homologies array of the first data entry and maps each
 * element through the request's extractor into an Ortholog that links the request gene to the
 * found id. generate reads genes from a file and calls retrieve once per gene inside a lazy
 * flatMap, so no HTTP call happens until the returned stream is consumed.
 */
package org.lanlatra.variant.orthology.ensembl;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.lanlatra.domain.Gene;
import org.lanlatra.domain.GeneticEntity;
import org.lanlatra.domain.Ortholog;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * Makes calls against the ensembl rest/api and returns a stream of Ortholog's
 *
 */
public class EnsemblRestService {

  private static Logger logger = LoggerFactory.getLogger(EnsemblRestService.class);

  /**
   * The base URL comes from the system property rest.homolog.uri and is read once, when the class
   * loads.
   */
  private static final String restUri = System.getProperty("rest.homolog.uri", "http://rest.ensembl.org");

  private WebClient client;

  public EnsemblRestService() {
    client = WebClient.builder()
      .baseUrl(restUri)
      .defaultHeader("Content-Type", "application/json")
      .build();
  }

  public EnsemblResponse retrieve(EnsemblRequest request) {
    // A null or empty gene id is rejected before any HTTP call is made.
    if (request.getGeneId() == null || request.getGeneId().isEmpty()) throw new IllegalArgumentException("The geneId must be provided!");

    try {
      Mono<JsonNode> response = client.get()
        .uri(builder -> request.build(builder))
        .retrieve()
        .bodyToMono(JsonNode.class);

      JsonNode node = response.block();
      JsonNode data = node.get("data");
      // Only the first data entry is used, and if data is empty the get on a null node throws,
      // which the generic catch turns into an empty response.
      JsonNode homols = data.get(0).get("homologies");
      // The mapping is lazy: "condensed" format reads each homology's "id", "full" reads
      // "target.id", and this happens only when the stream is consumed.
      return new EnsemblResponse(request.getGeneId(),
        StreamSupport.stream(homols.spliterator(), false)
          .map(n -> request.extractor().apply(n))
          .map(id -> new Ortholog(request.getGeneId(), id)), request.getDelimiter());

    } catch (WebClientResponseException web) {
      // this is Too many requests: wait and try again
      if (web.getRawStatusCode() == HttpStatus.TOO_MANY_REQUESTS.value()) {
        // On HTTP 429 the call waits (500 ms unless the property is set) and retries by recursion
        // with no limit on attempts, unless the thread is interrupted while it waits.
        int antiSwampTime = Integer.getInteger("org.lanlatra.homology.service.antiSwamp", 500);
        try {
          Thread.sleep(antiSwampTime);
        } catch (InterruptedException e) {
          logger.error("Cannot sleep", e);
          Thread.currentThread().interrupt();
          return EnsemblResponse.empty();
        }
        return this.retrieve(request);
      } else {
        // Any other HTTP error status gives an empty response without being logged.
        return EnsemblResponse.empty();
      }
    } catch (Exception e) {
      logger.info("Cannot get homologs for " + request, e);
      return EnsemblResponse.empty();
    }
  }

  public EnsemblResponse generate(EnsemblRequest request) throws EnsemblException {
    if (request.getFile() == null || !request.getFile().exists())
      throw new EnsemblException("Input file from which to generate not found!");

    StreamReader<GeneticEntity> reader;
    try {
      reader = ReaderFactory.getReader(new ReaderRequest(request.getFromSpecies(), request.getFile()));
    } catch (ReaderException e) {
      throw new EnsemblException(e);
    }
    try {
      // get the ortholog ids
      Stream<Ortholog> maps = reader.stream()
        .filter(g -> g != null)
        .filter(g -> g instanceof Gene)
        .map(g -> g.getGeneId())
        .flatMap(id -> {
          // Each gene sets the gene id on the shared request before its retrieve call, so after
          // the stream has been consumed the request holds the last gene's id.
          request.setGeneId(id);
          return flatten(request);
        });

      // The stream has not run yet at this point, so the response's gene id is whatever the
      // request held before generate was called.
      return new EnsemblResponse(request.getGeneId(), maps, request.getDelimiter());
    } catch (ReaderException e) {
      throw new EnsemblException(e);
    }
  }

  private Stream<Ortholog> flatten(EnsemblRequest req) {
    EnsemblResponse res = this.retrieve(req);
    Stream<Ortholog> stream = res.getLines();
    // setSource's return value becomes each stream element, and every ortholog is tagged with
    // source "ENSEMBL".
    return stream.map(o -> o.setSource("ENSEMBL"));
  }
}
