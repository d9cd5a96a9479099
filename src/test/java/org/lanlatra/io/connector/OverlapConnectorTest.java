/*
 * Checks two connectors that link a located item to stored spans. The overlap connector is built
 * from a BED file and links a variant to each kept peak its location touches. The step connector
 * is built from a GTF file, and a variant at a position is then linked to the genes it stored.
 * Every connector is built in the temp directory and closed by try-with-resources.
 */
package org.lanlatra.io.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.domain.Entity;
import org.lanlatra.domain.Gene;
import org.lanlatra.domain.Peak;
import org.lanlatra.domain.Variant;

class OverlapConnectorTest {

    @TempDir
    Path dir;

    /**
     * Builds a variant named rs1 at the given span and renders each link the connector streams for
     * it as its CSV line, in stream order.
     */
    private List<String> links(OverlapConnector<Variant, Entity> conn, String chr, long start, long end) {
        Variant v = new Variant("rs1");
        v.setLocation(chr, start, end);
        return conn.stream(v).map(Entity::toCsv).collect(Collectors.toList());
    }

    @Test
    void anItemLinksToEachStoredSpanThatOverlapsIt() throws Exception {
        try (OverlapConnector<Variant, Entity> conn = new OverlapConnector<>("peaks")) {
            conn.setLocation(dir.resolve("peaks"));
            conn.add(Files.writeString(dir.resolve("p.bed"), "1\t100\t200\tA\n1\t150\t300\tB\n1\t400\t500\tC\n"));
            // The filter is set after the file is added but before create, so C at 400-500 is
            // never stored and size counts only A and B.
            conn.setPeakFeatureFilter("[AB]");
            conn.create(null, new PrintStream(OutputStream.nullOutputStream()));
            assertEquals(2, conn.size());
            // Ends count inclusively: the span 50-100 meets A at 100 but stops short of B, which
            // starts at 150.
            assertEquals(List.of("rs1|A:1:100-200|OVERLAPS"), links(conn, "1", 50, 100));
            // At 200 both A (100-200) and B (150-300) overlap. At 450 only the filtered-out C
            // would match, and chromosome 2 has no span at all.
            assertEquals(List.of("rs1|A:1:100-200|OVERLAPS", "rs1|B:1:150-300|OVERLAPS"), links(conn, "1", 200, 200));
            assertEquals(List.of(), links(conn, "1", 450, 450));
            assertEquals(List.of(), links(conn, "2", 150, 150));
        }
        // A null pattern keeps every peak, and a pattern the feature does not match drops it.
        assertTrue(OverlapConnector.filter(new Peak("1", 1, 2, "H3K4me3"), null));
        assertFalse(OverlapConnector.filter(new Peak("1", 1, 2, "H3K4me3"), "H3K27.*"));
    }

    @Test
    void stepsKeepOnlyTheirTypeAndPrefixUpToTheLimit() throws Exception {
        Path gtf = Files.writeString(dir.resolve("g.gtf"), "1\tx\tgene\t1\t90\t.\t+\t.\tgene_id \"ENSG1\";\n"
                + "1\tx\ttranscript\t1\t90\t.\t+\t.\tgene_id \"ENSG1\"; transcript_id \"ENST1\";\n"
                + "1\tx\tgene\t1\t90\t.\t+\t.\tgene_id \"LRG1\";\n1\tx\tgene\t50\t99\t.\t+\t.\tgene_id \"ENSG2\";\n"
                + "1\tx\tgene\t60\t99\t.\t+\t.\tgene_id \"ENSG3\";\n");
        try (StepConnector steps = new StepConnector(Gene.class)) {
            steps.setLocation(dir);
            steps.add(gtf);
            steps.setLimit(2L);
            // With prefix ENS and limit 2, the transcript line and LRG1 are left out and only two
            // of the three ENS genes are stored.
            steps.create("ENS", new PrintStream(OutputStream.nullOutputStream()));
            assertEquals(2, steps.size());
        }
        try (StepConnector all = new StepConnector()) {
            // A connector with no type reads the steps under the parent directory. The variant at
            // 70 lies in ENSG1 (1-90) and ENSG2 (50-99), while ENSG3 (60-99) would also overlap
            // but was cut off by the limit.
            all.setParentDirectory(dir);
            Variant v = new Variant("rs1");
            v.setLocation("1", 70L, 70L);
            assertEquals(List.of("rs1|ENSG1|OVERLAPS", "rs1|ENSG2|OVERLAPS"),
                    all.stream(v).map(Entity::toCsv).collect(Collectors.toList()));
        }
    }
}
