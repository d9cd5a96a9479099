/*
 * Runs the command line through Data.run on small inputs in the JUnit temp directory. Each test
 * checks what the run prints, or the gzip bulk files and header files it writes under out. Helpers
 * write an input and return its path, read the lines of a bulk file, and read the header file kept
 * beside each bulk type. The tests cover gzip validation, listing inputs, counting, default GVF
 * export, chromosome splitting, peak and step databases, linking variants to them, homologs, eQTLs
 * and orthologs.
 */
package org.lanlatra.variant.orthology.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CLITest {

    @TempDir
    Path dir;

    /**
     * Writes the input into the temp directory and returns its path as a string, ready to pass as
     * a CLI argument.
     */
    private String file(String name, String content) throws IOException {
        return Data.write(dir, name, content).toString();
    }

    private List<String> bulk(String name) throws IOException {
        return Data.lines(dir.resolve("out").resolve(name));
    }

    /**
     * Each bulk type has a header file named like Variant-header.csv holding its pipe-separated
     * column line.
     */
    private String header(String name) throws IOException {
        return Files.readString(dir.resolve("out").resolve(name + "-header.csv"));
    }

    @Test
    void validateZipReportsEachFile() throws Exception {
        // Only this file is written through a real gzip stream; the other two are raw bytes that
        // the validator must reject.
        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(dir.resolve("good.csv.gz")))) {
            gz.write("a|b\n".getBytes());
        }
        Files.write(dir.resolve("bad.csv.gz"), new byte[] {31, -117, 8, 0, 1, 2});
        Files.write(dir.resolve("worse.csv.gz"), new byte[] {1, 2});
        List<String> said = new ArrayList<>();
        // validate returns false when any file fails, and reports each failing file by name
        // through the consumer.
        assertFalse(new GZipValidator(said::add, dir.toString()).validate());
        assertTrue(said.contains("ERR bad.csv.gz is not a valid gzip."), said.toString());
        assertTrue(said.contains("ERR worse.csv.gz is not a valid gzip."), said.toString());
        Files.delete(dir.resolve("bad.csv.gz"));
        Files.delete(dir.resolve("worse.csv.gz"));
        said.clear();
        // With only the good file left, validation passes and reports that file as valid.
        assertTrue(new GZipValidator(said::add, dir.toString()).validate());
        assertTrue(said.contains("good.csv.gz is valid."));
    }

    @Test
    void listInputsListsAndStops() throws Exception {
        file("genes.gtf", Data.GTF);
        file("variants.gvf", Data.GVF);
        // The glob matches both .gtf and .gvf. -listinputs prints each input and stops before the
        // output directory is created.
        String out = Data.run("-listinputs", "-b", dir.resolve("out").toString(), "-i", dir + "/*.g?f");
        assertTrue(out.contains("Using input: " + dir.resolve("genes.gtf")));
        assertTrue(out.contains("Using input: " + dir.resolve("variants.gvf")));
        assertFalse(Files.exists(dir.resolve("out")));
    }

    @Test
    void countWithoutDatabaseCountsNodesAndEstimatesLinks() throws Exception {
        String out = Data.run("-count", "-s", "Homo sapiens", "-i", file("genes.gtf", Data.GTF));
        // Without a database the count reports the nodes the GTF would add: two genes and two
        // transcripts, since the exon line is skipped.
        assertTrue(out.contains("contains 4 nodes."), out);
        assertTrue(out.contains("result in 20 new connections"), out);
    }

    @Test
    void unsupportedFileStopsTheRun() throws Exception {
        // The .csv name is rejected even though the content is GTF, because the reader is chosen
        // by file name. The run throws instead of printing.
        String in = file("genes.csv", Data.GTF);
        Exception e = assertThrows(IllegalArgumentException.class, () -> Data.run("-b", dir.toString(), "-i", in));
        assertEquals("Cannot read file 'genes.csv' The file type is not supported!", e.getMessage());
    }

    @Test
    void defaultExportWritesVariantsPerChromosomeAndTheirEffects() throws Exception {
        // The GVF is gzipped to check that compressed input is read.
        Path gz = dir.resolve("variants.gvf.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
            out.write(Data.GVF.getBytes());
        }
        Data.run("-b", dir.resolve("out").toString(), "-s", "Homo sapiens", "-i", gz.toString());
        assertEquals("rsId:ID|chr|start:long|end:long|species|:LABEL", header("Variant"));
        // Variants are split into one file per chromosome. The third GVF line has no dbSNP id and
        // appears in neither file.
        assertEquals(List.of("rs100|1|1500|1500|Homo sapiens|Variant", "rs101|1|9000|9000|Homo sapiens|Variant"),
                bulk("Variant-chr1.csv.gz"));
        assertEquals(List.of("rs102|2|200|200|Homo sapiens|Variant"), bulk("Variant-chr2.csv.gz"));
        assertEquals(":START_ID|sequenceVariant|:END_ID|:TYPE", header("VariantEffect"));
        // Only transcript effects become VariantEffect rows, so the regulatory_region effect of
        // rs100 is left out. ENST09 is kept even though no GTF defines it.
        assertEquals(List.of("rs100|intron_variant|ENST01|VARIANT_EFFECT",
                "rs100|upstream_gene_variant|ENST09|VARIANT_EFFECT", "rs102|missense_variant|ENST02|VARIANT_EFFECT"),
                bulk("VariantEffect.csv.gz"));
    }

    @Test
    void notApplicableVariantFile() throws Exception {
        // With -navar the whole GVF becomes a single NA variant with empty location fields,
        // written to the chrNA file with the given species.
        Data.run("-b", dir.resolve("out").toString(), "-navar", "-s", "Mus musculus", "-i", file("v.gvf", Data.GVF));
        assertEquals(List.of("NA||||Mus musculus|Variant"), bulk("Variant-chrNA.csv.gz"));
    }

    @Test
    void splitWritesOneFilePerChromosomeWithTheHeaders() throws Exception {
        Data.run("-b", dir.resolve("out").toString(), "-split", "-i", file("calls.gvf", Data.GVF + "GL1\tx\ty\n"));
        // Each split file starts with the ## header line, so chr1 holds the header plus three
        // variants and chr2 the header plus one. The GL1 line adds no file, leaving just two in
        // out.
        assertEquals(4, bulk("calls-chr1.gvf.gz").size());
        assertEquals("##gvf-version 1.10", bulk("calls-chr2.gvf.gz").get(0));
        assertEquals(2, bulk("calls-chr2.gvf.gz").size());
        try (var files = Files.list(dir.resolve("out"))) {
            assertEquals(2, files.count());
        }
    }

    @Test
    void peaksFromFileOrFilteredDirectory() throws Exception {
        // Besides the Peak bulk file, -peaks builds databases under out/peaks, here one each for
        // chromosomes 1 and 2.
        Data.run("-b", dir.resolve("out").toString(), "-peaks", "-i", file("peaks.bed", Data.BED));
        assertEquals("peakId:ID|chr|start:long|end:long|feature|:LABEL", header("Peak"));
        assertEquals("H3K4me3:1:1400-1500|1|1400|1500|H3K4me3|Peak", bulk("Peak.csv.gz").get(0));
        assertEquals(3, bulk("Peak.csv.gz").size());
        assertTrue(Files.exists(dir.resolve("out/peaks/peaks_1.mv.db")));
        assertTrue(Files.exists(dir.resolve("out/peaks/peaks_2.mv.db")));

        Data.write(dir.resolve("beds"), "a.bed", Data.BED);
        Data.write(dir.resolve("beds/more"), "b.bed", "3\t10\t20\tH3K4me3\n");
        // The directory input is read down into beds/more. -pff keeps only features matching
        // H3K4.*, so only the peaks on chromosomes 1 and 3 remain. After this run a chromosome 3
        // database exists and the chromosome 2 one does not.
        Data.run("-b", dir.resolve("out").toString(), "-peaks", "-pff", "H3K4.*", "-i", dir.resolve("beds").toString());
        assertEquals(Set.of("H3K4me3:1:1400-1500|1|1400|1500|H3K4me3|Peak", "H3K4me3:3:10-20|3|10|20|H3K4me3|Peak"),
                Set.copyOf(bulk("Peak.csv.gz")));
        assertTrue(Files.exists(dir.resolve("out/peaks/peaks_3.mv.db")));
        assertFalse(Files.exists(dir.resolve("out/peaks/peaks_2.mv.db")));
    }

    @Test
    void noOverwriteReusesOnlyMoreThanEightDatabases() throws Exception {
        StringBuilder bed = new StringBuilder();
        // Eight peaks, one on each of chromosomes 1 to 8.
        for (int chr = 1; chr <= 8; chr++) bed.append(chr).append("\t10\t20\tH3K4me3\n");
        String out = dir.resolve("out").toString();
        Data.run("-b", out, "-peaks", "-i", file("eight.bed", bed.toString()));
        // With -no and only eight databases present, the peaks are remade without the skip
        // message.
        assertFalse(Data.run("-b", out, "-peaks", "-no", "-i", file("eight.bed", bed.toString()))
                .contains("will not be remade"));
        // A ninth chromosome raises the count to nine databases. The next -no run keeps them and
        // says so, even though its input differs.
        Data.run("-b", out, "-peaks", "-i", file("nine.bed", bed + "9\t10\t20\tH3K4me3\n"));
        String again = Data.run("-b", out, "-peaks", "-no", "-i", file("other.bed", "1\t1\t2\tX\n"));
        assertTrue(again.contains("The peaks will not be remade."));
        assertTrue(Files.exists(dir.resolve("out/peaks/peaks_9.mv.db")));
    }

    @Test
    void linkPeaksAddsOverlapsToTheExportAndLinkOnlyPeaksGivesOnlyThem() throws Exception {
        String out = dir.resolve("out").toString();
        // The peaks are built first so the GVF run with -lp can overlap variants against their
        // database.
        Data.run("-b", out, "-peaks", "-i", file("peaks.bed", Data.BED));
        String gvf = file("variants.gvf", Data.GVF);
        Data.run("-b", out, "-s", "Homo sapiens", "-lp", "peaks", "-i", gvf);
        // rs100 at 1500 touches the H3K4me3 peak ending at 1500, and rs102 at 200 lies in 150-250.
        // rs101 at 9000 is past 8000-8500, so it gets no row.
        List<String> overlaps = List.of("rs100|H3K4me3:1:1400-1500|OVERLAPS", "rs102|H3K27ac:2:150-250|OVERLAPS");
        assertEquals(":START_ID|:END_ID|:TYPE", header("Overlap"));
        assertEquals(overlaps, bulk("Overlap.csv.gz"));
        // The normal export still runs alongside the overlaps, keeping the three VariantEffect
        // rows.
        assertEquals(3, bulk("VariantEffect.csv.gz").size());

        Path only = dir.resolve("only");
        Files.createDirectories(only);
        // -lop runs against a directory that holds only the moved peaks. Its three entries leave
        // room only for the peaks directory and the Overlap bulk and header files.
        Files.move(dir.resolve("out/peaks"), only.resolve("peaks"));
        Data.run("-b", only.toString(), "-s", "Homo sapiens", "-lop", "peaks", "-i", gvf);
        assertEquals(overlaps, Data.lines(only.resolve("Overlap.csv.gz")));
        try (var files = Files.list(only)) {
            assertEquals(3, files.count());
        }
    }

    @Test
    void stepsOfGenesAndVariantsLinkVariantsToTheirGenes() throws Exception {
        String out = dir.resolve("out").toString();
        // The genes are stored as steps first. The variants are stored next, with rs101 moved to
        // 1600 and -limit 1.
        Data.run("-b", out, "-steps", "-i", file("genes.gtf", Data.GTF));
        Data.run("-b", out, "-steps", "-limit", "1", "-i", file("variants.gvf",
                Data.GVF.replace("rs101", "rs1").replace("\t9000\t9000", "\t1600\t1600")));
        assertTrue(Files.exists(dir.resolve("out/steps/Gene_1.mv.db")));
        assertTrue(Files.exists(dir.resolve("out/steps/Variant_1.mv.db")));
        // After the -limit 1 run there is one Variant step database and no second.
        assertFalse(Files.exists(dir.resolve("out/steps/Variant_2.mv.db")));

        // Here rs101 sits at 1500, so with -ls it overlaps ENSG01 (1000-5000) and the stored rs100
        // at 1500. rs102 at 200 overlaps ENSG02 (100-900) on chromosome 2.
        Data.run("-b", out, "-s", "Homo sapiens", "-ls", "steps", "-i",
                file("more.gvf", Data.GVF.replace("\t9000\t9000", "\t1500\t1500")));
        assertEquals(List.of("rs100|ENSG01|OVERLAPS", "rs101|ENSG01|OVERLAPS", "rs101|rs100|OVERLAPS",
                "rs102|ENSG02|OVERLAPS"), bulk("Overlap.csv.gz"));
    }

    @Test
    void homologsLinkTheMappedGenesOfEachGroup() throws Exception {
        String human = file("human.gtf", Data.GTF);
        // The mouse GTF is the human one with its ids and gene name renamed, so the mouse file has
        // a Genea gene for group 3.
        String mouse = file("mouse.gtf", Data.GTF.replace("ENSG", "ENSMUSG").replace("GENEA", "Genea"));
        String data = file("homologene.data", "3\t9606\t34\tGENEA\t1\tNP_1\n3\t10090\t11364\tGenea\t2\tNP_2\n"
                + "3\t10116\t24158\tGenea\t3\tNP_3\n5\t9606\t37\tGENEB\t4\tNP_4\n5\t10090\t38\tNone\t5\tNP_5\n");
        // -m maps each taxon to a GTF file. Of the two groups, only group 3 yields a row, linking
        // the human ENSG01 to the mouse ENSMUSG01.
        Data.run("-b", dir.resolve("out").toString(), "-homolog", "-i", data, "-m", "9606:" + human, "-m",
                "10090:" + mouse);
        assertEquals(":START_ID|hid|:END_ID|:TYPE", header("Homolog"));
        assertEquals(List.of("ENSG01|3|ENSMUSG01|HOMOLOG"), bulk("Homolog.csv.gz"));
    }

    /**
     * Three variant-gene pairs. The first gene id carries a .5 suffix, which the rows below show
     * dropped as ENSG01.
     */
    private static final String PAIRS = "variant_id\tgene_id\tpval_nominal\n"
            + "chr1_1500_C_T_b38\tENSG01.5\t1.5E-8\nchr2_200_G_A_b38\tENSG02\t0.002\nchr2_300_G_A_b38\tENSG02\t0.02\n";

    @Test
    void eqtlsWithoutLookupHaveNoRsId() throws Exception {
        // Without a lookup the rsId is NA, and the tissue is taken from the file name up to .v8,
        // giving Whole_Blood.
        Data.run("-b", dir.resolve("out").toString(), "-eqtl", "-i", file("Whole_Blood.v8.pairs.txt", PAIRS));
        assertEquals(":START_ID|variantId|pValue:double|tissue|type|chr|start:long|end:long|:END_ID|:TYPE",
                header("EQTL"));
        assertEquals("NA|chr1_1500_C_T_b38|1.5E-8|Whole_Blood|||||ENSG01|EQTL", bulk("EQTL.csv.gz").get(0));
        assertEquals(3, bulk("EQTL.csv.gz").size());
    }

    @Test
    void eqtlsWithLookupGetRsIdsAndTheSampleName() throws Exception {
        String lookup = file("lookup.txt", "chr\tvariant_id\trs_id_dbSNP151_GRCh38p7\n"
                + "chr1\tchr1_1500_C_T_b38\trs100\nchr2\tchr2_200_G_A_b38\t.\nchr2\tchr2_300_G_A_b38\tN/A\n");
        String attributes = file("attributes.txt", "SAMPID\tSMTS\tSMTSD\nS1\tBlood\tWhole Blood\nS2\tBrain\tBrain - Cortex\n");
        String pairs = file("Whole_Blood.v8.pairs.txt", PAIRS);
        String out = dir.resolve("out").toString();
        // Attributes given without the -m lookup make the run throw.
        assertThrows(IllegalArgumentException.class, () -> Data.run("-b", out, "-eqtl", "-i", pairs, "-a", attributes));
        // With the lookup, rs100 is filled in, while the . and N/A entries stay NA. The tissue
        // becomes the SMTSD value Whole Blood from the attributes.
        Data.run("-b", out, "-eqtl", "-i", pairs, "-m", lookup, "-a", attributes);
        assertEquals(List.of("rs100|chr1_1500_C_T_b38|1.5E-8|Whole Blood|||||ENSG01|EQTL",
                "NA|chr2_200_G_A_b38|0.002|Whole Blood|||||ENSG02|EQTL",
                "NA|chr2_300_G_A_b38|0.02|Whole Blood|||||ENSG02|EQTL"), bulk("EQTL.csv.gz"));
    }

    @Test
    void intervalEqtls() throws Exception {
        // -type INTERVAL reads gene, chromosome, start, end and p-value, leaving the variant id
        // and tissue empty in the row.
        Data.run("-b", dir.resolve("out").toString(), "-eqtl", "-type", "INTERVAL", "-i",
                file("jax.txt", "gene_id\tchr\tstart\tend\tpval\nENSMUSG01\t1\t1000\t2000\t0.001\n"));
        assertEquals(List.of("NA||0.001||INTERVAL|1|1000|2000|ENSMUSG01|EQTL"), bulk("EQTL.csv.gz"));
    }

    @Test
    void baylorOrthologs() throws Exception {
        // With source BAYLOR each human-mouse pair after the header line becomes one Ortholog row.
        Data.run("-b", dir.resolve("out").toString(), "-ortholog", "-source", "BAYLOR", "-i",
                file("pairs.txt", "human\tmouse\nENSG01\tENSMUSG01\nENSG02\tENSMUSG02\n"));
        assertEquals(":START_ID|source|:END_ID|:TYPE", header("Ortholog"));
        assertEquals(List.of("ENSG01|BAYLOR|ENSMUSG01|ORTHOLOG", "ENSG02|BAYLOR|ENSMUSG02|ORTHOLOG"),
                bulk("Ortholog.csv.gz"));
    }
}
