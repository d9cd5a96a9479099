/*
 * Checks that BulkImportManager writes one gzip-compressed, pipe-separated file per entity class
 * into a directory, plus header files, and that a dry run only counts.
 */
package org.lanlatra.variant.orthology.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.domain.Variant;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;

class BulkImportManagerTest {

    @TempDir
    Path dir;

    /**
     * Decompresses a whole output file into a string using the platform default charset.
     */
    private String read(String name) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve(name)))) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void writesABulkFilePerEntityClass() throws Exception {
        // Two SNV lines: rs5 carries one Variant_effect on transcript T1, and rs6 carries none.
        Path gvf = Files.writeString(dir.resolve("v.gvf"), "1\ts\tSNV\t5\t5\t.\t+\t.\tDbxref=dbSNP:rs5;"
                + "Variant_effect=a 0 transcript T1\n2\ts\tSNV\t6\t6\t.\t+\t.\tDbxref=dbSNP:rs6\n");
        StreamReader<Variant> reader = ReaderFactory.getReader(new ReaderRequest("Mus musculus", gvf));
        reader.setChunkSize(1);
        try (BulkImportManager<Variant> manager = new BulkImportManager<>(dir, reader.getDefaultConnector())) {
            // Three entities: the two variants and rs5's one effect.
            assertEquals(3, manager.saveAll(reader));
        }
        // Columns are rsId, the first GVF column, start, end, species and label, one line per
        // variant.
        assertEquals("rs5|1|5|5|Mus musculus|Variant\nrs6|2|6|6|Mus musculus|Variant\n", read("Variant.csv.gz"));
        assertEquals("rs5|a|T1|VARIANT_EFFECT\n", read("VariantEffect.csv.gz"));
        // Header files are written uncompressed, in the :START_ID/:END_ID/:TYPE form of the
        // neo4j-admin import tool.
        assertEquals(":START_ID|sequenceVariant|:END_ID|:TYPE", Files.readString(dir.resolve("VariantEffect-header.csv")));
        // A regular file instead of a directory is refused with an IOException.
        assertThrows(IOException.class, () -> new BulkImportManager<Variant>(gvf));

        // A dry run counts the entities and leaves the files as they are.
        reader = ReaderFactory.getReader(new ReaderRequest("Mus musculus", Files.writeString(dir.resolve("w.gvf"),
                "3\ts\tSNV\t7\t7\t.\t+\t.\tDbxref=dbSNP:rs7\n")));
        try (BulkImportManager<Variant> manager = new BulkImportManager<>(dir, reader.getDefaultConnector())) {
            manager.setDryRun(true);
            assertEquals(1, manager.saveAll(reader));
        }
        // Unchanged after the dry run: rs7 was counted but not appended.
        assertEquals("rs5|1|5|5|Mus musculus|Variant\nrs6|2|6|6|Mus musculus|Variant\n", read("Variant.csv.gz"));
    }
}
