/*
 * Runs the ENSEMBL ortholog job and EnsemblRestService against a local HTTP server from
 * EnsemblStub. The server is started once for the class from a pairs file, and system properties
 * point the code at it. Every test shares that server, so the 429 test adds and removes its own
 * handler on it.
 */
package org.lanlatra.variant.orthology.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.domain.Ortholog;
import org.lanlatra.stubs.EnsemblStub;
import org.lanlatra.variant.orthology.ensembl.EnsemblRequest;
import org.lanlatra.variant.orthology.ensembl.EnsemblRestService;

import com.sun.net.httpserver.HttpServer;

/**
 * The ENSEMBL ortholog job and the REST calls, against the stand-in of stubs/.
 */
class EnsemblTest {

    @TempDir
    static Path dir;
    static HttpServer ensembl;

    @BeforeAll
    static void start() throws Exception {
        // Each row is gene, ortholog, species, taxon. ENSG01 has two mouse orthologs and one rat
        // ortholog, so a mouse-filtered request yields only ENSMUSG01 and ENSMUSG09. Port 0 lets
        // the system pick a free port.
        ensembl = EnsemblStub.start(0, Data.write(dir, "pairs.tsv", "ENSG01\tENSMUSG01\tmus_musculus\t10090\n"
                + "ENSG01\tENSMUSG09\tmus_musculus\t10090\nENSG01\tENSRNOG01\trattus_norvegicus\t10116\n"
                + "ENSG429\tENSMUSG429\tmus_musculus\t10090\n"));
        // The URI takes the port the server actually bound, which is only known after start.
        System.setProperty("rest.homolog.uri", "http://127.0.0.1:" + ensembl.getAddress().getPort());
        System.setProperty("org.lanlatra.homology.service.antiSwamp", "1");
    }

    @AfterAll
    static void stop() {
        ensembl.stop(0);
    }

    @Test
    void ensemblOrthologsOfTheGenesOfAGtf() throws Exception {
        Path out = dir.resolve("out");
        // The target is given as "Mus musculus". The server normalises species names, so this
        // matches "mus_musculus" and the rat row is dropped.
        Data.run("-b", out.toString(), "-ortholog", "-source", "ENSEMBL", "-s", "homo_sapiens", "-o", "Mus musculus",
                "-i", Data.write(dir, "genes.gtf", Data.GTF).toString());
        assertEquals(List.of("ENSG01|ENSEMBL|ENSMUSG01|ORTHOLOG", "ENSG01|ENSEMBL|ENSMUSG09|ORTHOLOG"),
                Data.lines(out.resolve("Ortholog.csv.gz")));
    }

    @Test
    void retrieveReadsCondensedAndFullReplies() {
        Set<Ortholog> mouse = Set.of(new Ortholog("ENSG01", "ENSMUSG01"), new Ortholog("ENSG01", "ENSMUSG09"));
        EnsemblRequest request = EnsemblRequest.toSpecies("ENSG01", "mus_musculus");
        // Without a format, the server answers in the condensed shape, with an id and a species
        // per homology.
        assertEquals(mouse, new EnsemblRestService().retrieve(request).collect());
        request.setFormat("full");
        // With format full, each homology carries source and target objects instead, and
        // retrieveEntry groups the orthologs under the source gene id.
        assertEquals(mouse, new EnsemblRestService().retrieve(request).retrieveEntry().get("ENSG01"));
    }

    @Test
    void retrieveRetriesOnTooManyRequestsAndGivesNothingOnAnError() {
        AtomicInteger calls = new AtomicInteger();
        // This exact-path context takes precedence over the general /homology/id/ one. It removes
        // itself on its first call, so the retry reaches the pairs and finds ENSMUSG429.
        ensembl.createContext("/homology/id/ENSG429", exchange -> {
            calls.incrementAndGet();
            ensembl.removeContext("/homology/id/ENSG429");
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        EnsemblRestService service = new EnsemblRestService();
        assertEquals(Set.of(new Ortholog("ENSG429", "ENSMUSG429")),
                service.retrieve(EnsemblRequest.toMouse("ENSG429")).collect());
        assertEquals(1, calls.get());
        // ENSG404 is absent from the pairs, so the server answers 400 with an error body.
        assertTrue(service.retrieve(EnsemblRequest.toMouse("ENSG404")).collect().isEmpty());
    }
}
