/*
 * Provides the shared test inputs (GTF, GVF and BED text) and helpers that write inputs, run the
 * CLI with its output captured, and read gzip bulk files back as lines. The CLI tests call run for
 * each command line, then check the printed text it returns or the files it wrote through lines.
 */
package org.lanlatra.variant.orthology.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Small input files of the tests, and helpers to run the CLI and read its output.
 */
class Data {

    /**
     * Two genes, on chromosomes 1 and 2, each with one transcript. The exon line is one the gene
     * reader skips.
     */
    static final String GTF = String.join("\n",
            "#!genome-build GRCh38",
            "1\thavana\tgene\t1000\t5000\t.\t+\t.\tgene_id \"ENSG01\"; gene_version \"1\"; gene_name \"GENEA\";",
            "1\thavana\ttranscript\t1000\t5000\t.\t+\t.\tgene_id \"ENSG01\"; transcript_id \"ENST01\"; gene_name \"GENEA\";",
            "1\thavana\texon\t1000\t2000\t.\t+\t.\tgene_id \"ENSG01\"; transcript_id \"ENST01\";",
            "2\thavana\tgene\t100\t900\t.\t-\t.\tgene_id \"ENSG02\"; gene_name \"GENEB\";",
            "2\thavana\ttranscript\t100\t900\t.\t-\t.\tgene_id \"ENSG02\"; transcript_id \"ENST02\";") + "\n";

    /**
     * Four variants: rs100 with two transcript effects and one regulatory effect, rs101 with no
     * effect, a third with no dbSNP id, and rs102 on chromosome 2.
     */
    static final String GVF = String.join("\n",
            "##gvf-version 1.10",
            "1\tdbSNP\tSNV\t1500\t1500\t.\t+\t.\tID=1;Dbxref=dbSNP_151:rs100;Variant_effect=intron_variant 0 transcript ENST01,"
                    + "upstream_gene_variant 0 transcript ENST09,regulatory_region_variant 0 regulatory_region ENSR01",
            "1\tdbSNP\tSNV\t9000\t9000\t.\t+\t.\tID=2;Dbxref=dbSNP_151:rs101",
            "1\tdbSNP\tSNV\t9500\t9500\t.\t+\t.\tID=3;Reference_seq=G",
            "2\tdbSNP\tSNV\t200\t200\t.\t+\t.\tID=4;Dbxref=dbSNP_151:rs102;Variant_effect=missense_variant 0 transcript ENST02")
            + "\n";

    static final String BED = "1\t1400\t1500\tH3K4me3\n1\t8000\t8500\tH3K27ac\n2\t150\t250\tH3K27ac\n";

    /**
     * All runs share this one buffer, which is reset at the start of each, so run returns only
     * what the last call printed.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static Path write(Path dir, String name, String content) throws IOException {
        Files.createDirectories(dir);
        return Files.writeString(dir.resolve(name), content);
    }

    /** Runs the CLI as its main does and gives what it printed. */
    static String run(String... args) throws Exception {
        Field out = CLI.class.getDeclaredField("out");
        out.setAccessible(true);
        // The static out field of CLI is pointed at the buffer by reflection, with autoflush on,
        // so the text is complete when read.
        out.set(null, new PrintStream(printed, true));
        printed.reset();
        // Exceptions from testRun pass straight out of run, which the tests expecting
        // IllegalArgumentException rely on.
        CLI.testRun(args);
        return printed.toString();
    }

    /** The lines of a gzip bulk file. */
    static List<String> lines(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            // The whole file is decoded with the platform charset and split on newline. Split
            // drops trailing empty strings, so a final newline adds no empty line.
            return List.of(new String(in.readAllBytes()).split("\n"));
        }
    }
}
