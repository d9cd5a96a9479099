/*
 * Checks how the reader factory picks a reader for a request, and how several readers turn file
 * lines into entities and links. Each input is written to the JUnit temp directory by request,
 * which pairs a species with the file. The tests cover reader choice, GTF genes and transcripts,
 * GVF variants with their effects, Homologene chunked winding and group links, and a header check
 * that fails when the stream is opened.
 */
package org.lanlatra.io.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.domain.Entity;
import org.lanlatra.domain.Homolog;
import org.lanlatra.domain.HomologGene;
import org.lanlatra.domain.Transcript;
import org.lanlatra.domain.Variant;
import org.lanlatra.domain.VariantEffect;
import org.lanlatra.variant.orthology.transaction.DummySession;

class ReaderTest {

    @TempDir
    Path dir;

    /**
     * Writes the content to a file of that name in the temp directory and returns a request for it
     * with the species.
     */
    private ReaderRequest request(String species, String name, String content) throws Exception {
        return new ReaderRequest(species, Files.writeString(dir.resolve(name), content));
    }

    @Test
    void theHintThenAReaderNamingSpeciesThenTheFileNamePicksTheReader() throws Exception {
        ReaderRequest txt = request("Homo sapiens", "a.txt", "");
        // An empty .txt for a species gives the eQTL reader, and a hint then overrides this with
        // the interval reader of that name.
        assertInstanceOf(EQTLReader.class, ReaderFactory.getReader(txt));
        txt.setReaderHint("JaxIntervalEQTLReader");
        assertInstanceOf(JaxIntervalEQTLReader.class, ReaderFactory.getReader(txt));
        // The species value itself can name the reader, as baylor and Homologene do, even over a
        // .gtf extension. An upper-case, compressed .GTF.gz still maps to the gene reader.
        assertInstanceOf(BaylorReader.class, ReaderFactory.getReader(request("baylor", "a.txt", "")));
        assertInstanceOf(HomologeneReader.class, ReaderFactory.getReader(request("Homologene", "a.gtf", "")));
        assertInstanceOf(GeneReader.class, ReaderFactory.getReader(request("Mus musculus", "a.GTF.gz", "")));
        // isSupported judges by file name alone, so .bed.gz passes and .csv does not, and
        // getReader on the unsupported file throws ReaderException.
        assertTrue(ReaderFactory.isSupported(new ReaderRequest("x.bed.gz")));
        assertFalse(ReaderFactory.isSupported(new ReaderRequest("x.csv")));
        assertThrows(ReaderException.class, () -> ReaderFactory.getReader(request("Homo sapiens", "a.csv", "")));
    }

    @Test
    void gtfTranscriptsKnowTheirGeneAndOtherLinesAreSkipped() throws Exception {
        StreamReader<Entity> reader = ReaderFactory.getReader(request("Homo sapiens", "g.gtf",
                "#c\n1\tx\tgene\t1\t9\t.\t+\t.\tgene_id \"G1\"; gene_name \"A\";\n"
                        + "1\tx\texon\t1\t9\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\";\n"
                        + "1\tx\ttranscript\t1\t9\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\";\n"));
        // The comment line and the exon line yield nothing, so the three data lines give one gene
        // and one transcript.
        List<Entity> items = reader.stream().collect(Collectors.toList());
        assertEquals("G1|A|1|1|9|Homo sapiens|Gene", items.get(0).toCsv());
        Transcript transcript = (Transcript) items.get(1);
        assertEquals("T1|G1|1|1|9|Homo sapiens|Transcript", transcript.toCsv());
        // The transcript holds the very gene built from the line before it.
        assertEquals(items.get(0), transcript.getGene());
        assertEquals(2, items.size());
    }

    @Test
    void variantsKeepTranscriptEffectsThatASessionMustHold() throws Exception {
        StreamReader<Variant> reader = ReaderFactory.getReader(request("Homo sapiens", "v.gvf",
                "1\ts\tSNV\t5\t5\t.\t+\t.\tID=1;Dbxref=dbSNP:rs5;Variant_effect=a 0 transcript T1,b 0 transcript T2,"
                        + "c 0 regulatory_region R1\n1\ts\tSNV\t6\t6\t.\t+\t.\tID=2;Dbxref=COSMIC:COSM1\n"));
        List<Variant> variants = reader.stream().collect(Collectors.toList());
        // The second line, with only a COSMIC reference, yields no variant.
        assertEquals(1, variants.size());
        // The default connector gives VariantEffect links for the two transcript effects only, not
        // for regulatory_region R1. Other entity types it streams are filtered out here.
        List<Entity> linked = reader.getDefaultConnector().stream(variants.get(0)).collect(Collectors.toList());
        assertEquals(List.of("rs5|a|T1|VARIANT_EFFECT", "rs5|b|T2|VARIANT_EFFECT"), linked.stream()
                .filter(e -> e instanceof VariantEffect).map(Entity::toCsv).collect(Collectors.toList()));
        // Given a DummySession, the same connector streams no transcript effects, only the variant
        // itself.
        assertEquals(List.of(variants.get(0)),
                reader.getDefaultConnector().stream(variants.get(0), new DummySession()).collect(Collectors.toList()));
    }

    @Test
    void homologeneLinksEachGeneToTheEarlierGenesOfItsGroup() throws Exception {
        // The malformed line x is skipped, leaving four genes: three in group 1 and one in group
        // 2.
        StreamReader<HomologGene> reader = ReaderFactory.getReader(request("Homologene", "h.data",
                "1\t9606\t1\tA\nx\n1\t10090\t2\tA\n1\t10116\t3\tA\n2\t9606\t4\tB\n"));
        // With a chunk size of 3, the first wind returns three genes and the second returns the
        // one left. Only after that does the reader report empty.
        reader.setChunkSize(3);
        assertEquals(3, reader.wind().size());
        assertFalse(reader.isEmpty());
        assertEquals(1, reader.wind().size());
        assertTrue(reader.isEmpty());
        // A new reader on the same file streams it again from the start for the link check.
        reader = ReaderFactory.getReader(new ReaderRequest("Homologene", dir.resolve("h.data")));
        var connector = reader.getDefaultConnector();
        // Each gene gets a gene id before it reaches the connector. The counts 0, 1, 2, 0 show
        // each gene linking to the genes of its group streamed before it, while the lone group-2
        // gene gets none.
        List<Long> homologs = reader.stream().peek(g -> g.setGeneId("E" + g.getSymbol() + g.getTaxon()))
                .map(g -> connector.apply(g).filter(e -> e instanceof Homolog).count()).collect(Collectors.toList());
        assertEquals(List.of(0L, 1L, 2L, 0L), homologs);
    }

    @Test
    void aMissingHeaderColumnIsAnError() throws Exception {
        StreamReader<Entity> reader = ReaderFactory.getReader(request(null, "Lung.v8.txt", "variant_id\tgene_id\tp\n"));
        // The reader is created without error; the missing header column is only reported when
        // stream is called.
        assertThrows(ReaderException.class, reader::stream);
    }
}
