/*
 * Runs the command-line jobs and the transaction managers against an in-process Neo4j from
 * Neo4jLauncher, started once on a free port and shut down after all tests. Three handles reach
 * it: a Bolt driver for raw Cypher checks, an OGM SessionFactory over the domain package for the
 * managers, and a properties file that the CLI reads through -n. Each test starts from an empty
 * graph. importFile feeds a "y" answer on standard input before every CLI import it runs.
 */
package org.lanlatra.variant.orthology.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.domain.Entity;
import org.lanlatra.domain.Gene;
import org.lanlatra.domain.GeneticEntity;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;
import org.lanlatra.stubs.Neo4jLauncher;
import org.lanlatra.variant.orthology.node.OrthologConnector;
import org.lanlatra.variant.orthology.tasks.GeneMapping;
import org.lanlatra.variant.orthology.transaction.ParallelImportManager;
import org.lanlatra.variant.orthology.transaction.SerialTransactionManager;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;
import org.neo4j.ogm.config.Configuration;
import org.neo4j.ogm.session.SessionFactory;

/**
 * The jobs against Neo4j, on the server of the launcher in stubs/, started once.
 */
class GraphTest {

    @TempDir
    static Path dir;
    static DatabaseManagementService neo4j;
    static Driver driver;
    static SessionFactory factory;
    static String props;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 finds a free port; the socket is closed again so that Neo4j can bind it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        neo4j = Neo4jLauncher.start(port, dir.resolve("neo4j"));
        String uri = "bolt://localhost:" + port;
        driver = GraphDatabase.driver(uri);
        // The launcher disables authentication, so these credentials are passed but not checked.
        factory = new SessionFactory(new Configuration.Builder().uri(uri).credentials("neo4j", "secret").build(),
                Gene.class.getPackageName());
        props = Data.write(dir, "neo4j.properties", "uri=" + uri + "\nusername=neo4j\npassword=secret\n").toString();
    }

    @AfterAll
    static void stop() {
        factory.close();
        driver.close();
        neo4j.shutdown();
    }

    @BeforeEach
    void empty() {
        // count also runs write statements: a DETACH DELETE returns no rows, so it yields 0.
        count("MATCH (n) DETACH DELETE n");
    }

    private static long count(String cypher) {
        try (Session session = driver.session()) {
            List<org.neo4j.driver.Record> rows = session.run(cypher).list();
            // The result is the first column of the first row, read as a long; with no rows it is
            // 0.
            return rows.isEmpty() ? 0 : rows.get(0).get(0).asLong();
        }
    }

    private static String importFile(String name, String content, String... more) throws Exception {
        // One "y" line answers the single confirmation prompt of one import, and stdin is replaced
        // on every call.
        System.setIn(new ByteArrayInputStream("y\n".getBytes()));
        String file = Data.write(dir, name, content).toString();
        String[] args = {"-i", file, "-s", "Homo sapiens", "-n", props};
        // The fixed arguments come first, and the extra ones are appended after them.
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return Data.run(all);
    }

    @Test
    void importGenesThenVariantsLinksEffectsToTheTranscriptsThere() throws Exception {
        importFile("genes.gtf", Data.GTF, "-c", "1");
        importFile("variants.gvf", Data.GVF);
        assertEquals(2, count("MATCH (g:Gene) RETURN count(g)"));
        // Each of the two transcripts must link to the gene whose geneId it carries.
        assertEquals(2, count("MATCH (t:Transcript)-[:TRANSCRIPT_OF]->(g:Gene) WHERE t.geneId = g.geneId RETURN count(t)"));
        assertEquals(3, count("MATCH (v:Variant) RETURN count(v)"));
        // Of the three variants, the effect edges total two, and one of them is rs100's
        // intron_variant on ENST01.
        assertEquals(2, count("MATCH (:Variant)-[e:VARIANT_EFFECT]->(:Transcript) RETURN count(e)"));
        assertEquals(1, count("MATCH (:Variant {rsId: 'rs100'})-[e:VARIANT_EFFECT {sequenceVariant: 'intron_variant'}]"
                + "->(:Transcript {transcriptId: 'ENST01'}) RETURN count(e)"));

        // Counting the same GVF after the import reports its 3 nodes and the 2 connections it
        // would make.
        String counted = Data.run("-count", "-s", "Homo sapiens", "-n", props, "-i", dir.resolve("variants.gvf").toString());
        assertTrue(counted.contains("contains 3 nodes."), counted);
        assertTrue(counted.contains("result in 2 new connections"), counted);
    }

    @Test
    void importOfAGlobAsksForEachFile() throws Exception {
        Data.write(dir.resolve("glob"), "human.gtf", Data.GTF);
        // Rewriting ENS to ENSMUS gives the second file distinct ids, so both files add genes: 2 +
        // 2 = 4.
        Data.write(dir.resolve("glob"), "mouse.gtf", Data.GTF.replace("ENS", "ENSMUS"));
        // Two "y" lines, one for each of the two files the glob matches.
        System.setIn(new ByteArrayInputStream("y\ny\n".getBytes()));
        Data.run("-i", dir.resolve("glob/*.gtf").toString(), "-s", "Homo sapiens", "-n", props);
        assertEquals(4, count("MATCH (g:Gene) RETURN count(g)"));
    }

    @Test
    void dryRunWritesAndDeletesNothing() throws Exception {
        Path file = Data.write(dir, "dry.gtf", Data.GTF);
        // No -n is given, and the test checks that there is no prompt, that the graph stays empty
        // and that the input file is still in place.
        String out = Data.run("-dr", "-d", "-s", "Homo sapiens", "-i", file.toString());
        assertFalse(out.contains("Press y"));
        assertEquals(0, count("MATCH (n) RETURN count(n)"));
        assertTrue(Files.exists(file));
    }

    @Test
    void orthologConnectorLinksTheGenesOfTheCsv() throws Exception {
        importFile("genes.gtf", Data.GTF);
        // ENSG99 is not in the graph, so of the two rows only ENSG01 to ENSG02 becomes an ORTHOLOG
        // edge.
        Path csv = Data.write(dir, "orthologs.csv", "fromGene,toGene,source\nENSG01,ENSG02,BAYLOR\nENSG01,ENSG99,BAYLOR\n");
        OrthologConnector connector = new OrthologConnector(driver);
        connector.setRemoteOrthologs(csv.toUri().toString());
        assertFalse(connector.connect().isEmpty());
        assertEquals(1, count("MATCH (:Gene {geneId: 'ENSG01'})-[o:ORTHOLOG {source: 'BAYLOR'}]->(:Gene {geneId: 'ENSG02'}) "
                + "RETURN count(o)"));
        assertEquals(1, count("MATCH ()-[o:ORTHOLOG]->() RETURN count(o)"));
    }

    @Test
    void geneMappingWritesARowPerMatch() throws Exception {
        importFile("genes.gtf", Data.GTF);
        importFile("variants.gvf", Data.GVF);
        // Adds the ortholog edge by hand so the mapping can fill its last column; count returns 0
        // because CREATE yields no rows.
        count("MATCH (a:Gene {geneId: 'ENSG01'}), (b:Gene {geneId: 'ENSG02'}) CREATE (a)-[:ORTHOLOG]->(b)");
        Path rs = Data.write(dir, "rs.csv", "rsId\nrs100\nrs101\n");
        GeneMapping<Entity> mapping = new GeneMapping<>(factory.openSession(), rs);
        Path out = dir.resolve("mapping/out.csv");
        mapping.write(out, mapping.createDefaultObjectMapper());
        // The expected file holds the header and one row, for rs100, ending in a comma.
        assertEquals(List.of("Variant(rs),Variant Effect(seq),Transcript(id),Gene(geneId),Ortholog Gene(geneId)",
                "rs100,intron_variant,ENST01,ENSG01,ENSG02,"), Files.readAllLines(out));

        // To a plain file name, and no pool thread is left behind.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A bare relative name lands in the working directory, and the process id keeps it from
        // clashing with other runs.
        Path bare = Path.of("mapping-" + ProcessHandle.current().pid() + ".csv");
        try {
            mapping.write(bare, mapping.createDefaultObjectMapper());
            assertEquals(Files.readAllLines(out), Files.readAllLines(bare));
        } finally {
            Files.deleteIfExists(bare);
        }
        // Any thread that appeared since the snapshot and carries the default executor name prefix
        // pool- must end within ten seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(10_000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    @Test
    void parallelImportSavesTheChunksAndADryRunNothing() throws Exception {
        StreamReader<GeneticEntity> reader = ReaderFactory.getReader(
                new ReaderRequest("Homo sapiens", Data.write(dir, "par.gtf", Data.GTF)));
        reader.setChunkSize(1);
        // The dry manager has no connector and two threads; it still counts all 4 entities of the
        // GTF but writes nothing.
        ParallelImportManager<GeneticEntity> dry = new ParallelImportManager<>(factory, null, 2);
        dry.setDryRun(true);
        assertEquals(4, dry.saveAll(reader));
        assertEquals(0, count("MATCH (n) RETURN count(n)"));

        // The first reader has been consumed, so a fresh one reads the same file.
        reader = ReaderFactory.getReader(new ReaderRequest("Homo sapiens", dir.resolve("par.gtf")));
        reader.setChunkSize(3);
        // With chunks of 3, the 4 entities span two chunks, and both genes must still end up with
        // transcripts linked to them.
        assertEquals(4, new ParallelImportManager<>(factory, reader.getDefaultConnector(), 2).saveAll(reader));
        assertEquals(2, count("MATCH (t:Transcript)-[:TRANSCRIPT_OF]->(g:Gene) RETURN count(DISTINCT g)"));
    }

    @Test
    void serialTransactionsCommitEveryIntervalAndOnClose() {
        // Commit interval 2: the first two saves are committed by the time of the third, which
        // stays pending until close.
        SerialTransactionManager<Gene> manager = new SerialTransactionManager<>(factory.openSession(), 2);
        manager.save(new Gene("G1"));
        manager.save(new Gene("G2"));
        manager.save(new Gene("G3"));
        assertEquals(2, count("MATCH (g:Gene) RETURN count(g)"));
        manager.close();
        assertEquals(3, count("MATCH (g:Gene) RETURN count(g)"));
    }
}
