package org.lanlatra.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.lanlatra.domain.Entity;
import org.lanlatra.domain.Variant;

/**
 * Writes entities straight into their bulk files: X-header.csv and X.csv.gz per entity class X,
 * and Variant-chr&lt;chr&gt;.csv.gz per chromosome for variants. The writers are kept in the maps
 * that are handed in, so several savers (and threads) share one file per key.
 */
public class DirectSave implements AutoCloseable {

    private final PrintStream out;
    private final boolean verbose;
    /**
     * The last writer map handed to save(); close() flushes only that map.
     */
    private Map<String, BufferedWriter> used;

    /**
     * @param out where the opened files are reported
     * @param verbose true to report each file opened
     */
    public DirectSave(PrintStream out, boolean verbose) {
        this.out = out;
        this.verbose = verbose;
    }

    /**
     * Writes the entity's line to its bulk file, opening the file (and writing the header file) the
     * first time its key is seen.
     *
     * @param <E> the entity type
     * @param entity the entity
     * @param paths the data file of each key
     * @param writers the open writer of each key
     * @param dir the bulk directory
     * @param timer counts the entity
     * @param append true to append to an existing data file instead of replacing it
     * @return the entity
     */
    public <E extends Entity> E save(E entity, Map<String, Path> paths, Map<String, BufferedWriter> writers,
            Path dir, Timer timer, boolean append) {
        String name = entity.getClass().getSimpleName();
        // Variants are split per chromosome: chr "1" gives key "Variant-chr1" and file
        // Variant-chr1.csv.gz. An unset chr gives "Variant-chrnull".
        String key = entity instanceof Variant ? name + "-chr" + ((Variant) entity).getChr() : name;
        BufferedWriter writer;
        // Locking the map means two threads never open the same key twice. The check, open and put
        // happen as one step.
        synchronized (writers) {
            used = writers;
            writer = writers.get(key);
            if (writer == null) {
                try {
                    // Every variant key writes the same Variant-header.csv. Rewriting it is
                    // harmless because each class's header is fixed.
                    Files.writeString(dir.resolve(name + "-header.csv"), entity.getHeader());
                    Path path = dir.resolve(key + ".csv.gz");
                    if (verbose) out.println("Writing to: " + path);
                    writer = createWriter(path, append);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Records the data file even when append adds to an existing one.
                paths.put(key, dir.resolve(key + ".csv.gz"));
                writers.put(key, writer);
            }
        }
        try {
            // The per-writer lock keeps lines from different threads whole, while different keys
            // are written in parallel.
            synchronized (writer) {
                writer.write(entity.toCsv());
                writer.newLine();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        timer.time();
        return entity;
    }

    /**
     * Opens a gzip writer.
     *
     * @param path the file
     * @param append true to add a gzip member to an existing file instead of replacing it
     * @return the writer
     * @throws IOException if the file cannot be opened
     */
    public static BufferedWriter createWriter(Path path, boolean append) throws IOException {
        // With append, a new gzip member follows the old ones. Gzip readers treat concatenated
        // members as one stream.
        return new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(path,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)),
                StandardCharsets.UTF_8));
    }

    /**
     * Flushes the writers used; their owner closes them.
     */
    @Override
    public void close() throws IOException {
        // Nothing to flush when save() never ran.
        if (used == null) return;
        synchronized (used) {
            // Flushing does not finish the gzip stream; the files are complete only after the
            // owner closes the writers.
            for (BufferedWriter writer : used.values()) writer.flush();
        }
    }
}
