/*
 * Checks that chunkSize parses the chunk property when it is set and falls back to the default
 * chunk size when it is null.
 */
package org.lanlatra.io.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExportBuilderTest {

    @Test
    void theChunkSizeIsTheGivenOneElseTheDefault() throws Exception {
        try (ExportBuilder builder = new ExportBuilder()) {
            builder.setDefaultChunkSize(10_000);
            assertEquals(10_000, builder.setChunkProperty(null).chunkSize());
            assertEquals(25, builder.setChunkProperty("25").chunkSize());
        }
    }
}
