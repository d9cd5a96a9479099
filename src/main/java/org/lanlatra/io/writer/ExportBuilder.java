package org.lanlatra.io.writer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.lanlatra.domain.Entity;
import org.lanlatra.io.DirectSave;
import org.lanlatra.io.Timer;
import org.lanlatra.io.connector.Connector;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;

/**
 * Exports input files into bulk import files: each input through the exporter that is set, or
 * else through the reader's default connector and the added connectors.
 */
public class ExportBuilder implements AutoCloseable {

    /**
     * Exports one input.
     */
    @FunctionalInterface
    public interface Exporter {
        /**
         * @param builder the builder
         * @param input the input
         * @return the status line of the input
         * @throws Exception if the input cannot be exported
         */
        String export(ExportBuilder builder, Path input) throws Exception;
    }

    /**
     * Parsed only when chunkSize() is called, so a non-numeric value fails there and not in the
     * setter.
     */
    private String chunkProperty;
    private PrintStream out = System.out;
    private boolean verbose;
    private String species;
    private Path dir;
    private Iterable<Path> inputs = Collections.emptyList();
    private int defaultChunkSize = 1000;
    private Exporter exporter;
    /**
     * Every connector gets every item the reader streams; because addConnector casts without a
     * check, an item of the wrong type only fails once the connector handles it.
     */
    private final List<Connector<Object, Entity>> connectors = new ArrayList<>();
    private boolean alwaysUseDefaultConnector = true;
    private boolean parallelFiles;
    /**
     * Concurrent maps because, in parallel mode, all inputs share them through DirectSave.save;
     * they map one bulk file key to one path and one writer across all inputs.
     */
    private final Map<String, Path> paths = new ConcurrentHashMap<>();
    private final Map<String, BufferedWriter> writers = new ConcurrentHashMap<>();
    /**
     * Synchronized because export threads add to it; in parallel mode the lines follow the order
     * the inputs finish, not the order of the inputs.
     */
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param chunkProperty the chunk size given by the user, or null for the default
     * @return this builder
     */
    public ExportBuilder setChunkProperty(String chunkProperty) {
        this.chunkProperty = chunkProperty;
        return this;
    }

    /**
     * @param out where the progress is printed
     * @return this builder
     */
    public ExportBuilder setOut(PrintStream out) {
        this.out = out;
        return this;
    }

    /**
     * @param verbose true to print more
     * @return this builder
     */
    public ExportBuilder setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * @param species the species of the inputs
     * @return this builder
     */
    public ExportBuilder setSpecies(String species) {
        this.species = species;
        return this;
    }

    /**
     * @param dir the bulk directory
     * @return this builder
     */
    public ExportBuilder setDir(Path dir) {
        this.dir = dir;
        return this;
    }

    /**
     * @param inputs the input files
     * @return this builder
     */
    public ExportBuilder setInputs(Iterable<Path> inputs) {
        this.inputs = inputs;
        return this;
    }

    /**
     * @param defaultChunkSize the chunk size when the user gives none
     */
    public void setDefaultChunkSize(int defaultChunkSize) {
        this.defaultChunkSize = defaultChunkSize;
    }

    /**
     * @return the chunk size given by the user, else the default
     */
    public int chunkSize() {
        // For example, "25" gives 25 and null gives defaultChunkSize (1000 unless it was set); a
        // non-numeric value throws NumberFormatException.
        return chunkProperty != null ? Integer.parseInt(chunkProperty) : defaultChunkSize;
    }

    /**
     * @param exporter exports each input instead of the default export
     */
    public void setExporter(Exporter exporter) {
        this.exporter = exporter;
    }

    /**
     * @param connector a connector whose links the default export adds
     */
    @SuppressWarnings("unchecked")
    public void addConnector(Connector<?, ? extends Entity> connector) {
        // Unchecked cast: the wildcard types are widened so that any connector can take the
        // reader's items in defaultExport.
        connectors.add((Connector<Object, Entity>) connector);
    }

    /**
     * @param alwaysUseDefaultConnector false to save only the added connectors' links
     */
    public void setAlwaysUseDefaultConnector(boolean alwaysUseDefaultConnector) {
        this.alwaysUseDefaultConnector = alwaysUseDefaultConnector;
    }

    /**
     * @param parallelFiles true to export the inputs in parallel
     */
    public void setParallelFiles(boolean parallelFiles) {
        this.parallelFiles = parallelFiles;
    }

    /**
     * @return the bulk directory
     */
    public Path getDir() {
        return dir;
    }

    /**
     * @return the species
     */
    public String getSpecies() {
        return species;
    }

    /**
     * @return the data file of each bulk file key
     */
    public Map<String, Path> getPaths() {
        return paths;
    }

    /**
     * @return the open writer of each bulk file key
     */
    public Map<String, BufferedWriter> getWriters() {
        return writers;
    }

    /**
     * @return a timer that prints the progress once per chunk
     */
    public Timer createTimer() {
        Timer timer = new Timer(out);
        timer.setTimedChunkSize(chunkSize());
        return timer;
    }

    /**
     * @param <T> the item type
     * @param input the input
     * @return the reader of the input, for the species, with the chunk size
     * @throws ReaderException if no reader takes the input
     */
    public <T> StreamReader<T> createReader(Path input) throws ReaderException {
        StreamReader<T> reader = ReaderFactory.getReader(new ReaderRequest(species, input));
        reader.setChunkSize(chunkSize());
        return reader;
    }

    /**
     * Exports every input, in parallel if set.
     *
     * @throws Exception if an input cannot be exported
     */
    public void export() throws Exception {
        // Copied into a list so that the inputs can be streamed in parallel; the Iterable is
        // walked only once.
        List<Path> files = StreamSupport.stream(inputs.spliterator(), false).collect(Collectors.toList());
        Stream<Path> stream = parallelFiles ? files.parallelStream() : files.stream();
        // Failures are collected instead of thrown so the other inputs still export; only the
        // first one collected is rethrown and the rest are dropped.
        List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        stream.forEach(input -> {
            try {
                // A set exporter replaces the default export for every input, so the added
                // connectors and the default connector setting are not applied here.
                statuses.add(exporter != null ? exporter.export(this, input) : defaultExport(input));
            } catch (Exception e) {
                errors.add(e);
            }
        });
        // In parallel mode, "first" means first to fail in time, which can differ from the order
        // of the inputs.
        if (!errors.isEmpty()) throw errors.get(0);
    }

    /**
     * Each input gets its own reader, timer and saver, but it writes to the shared paths and
     * writers, which stay open until close().
     */
    private String defaultExport(Path input) throws ReaderException, IOException {
        StreamReader<Object> reader = createReader(input);
        Connector<Object, Entity> connector = reader.getDefaultConnector();
        Timer timer = createTimer();
        try (DirectSave saver = new DirectSave(out, verbose)) {
            // For each item, the default connector's entities come first (unless turned off), then
            // each added connector's entities in the order the connectors were added. count() is
            // the terminal step that pulls every entity through save, so the number saved equals
            // the number of entities linked.
            long saved = reader.stream()
                    .flatMap(item -> Stream.concat(
                            alwaysUseDefaultConnector ? connector.stream(item) : Stream.empty(),
                            connectors.stream().flatMap(c -> c.stream(item))))
                    .map(e -> saver.save(e, paths, writers, dir, timer, false))
                    .count();
            return "Exported " + saved + " entities from '" + input.getFileName() + "' in "
                    + timer.getFormattedTime() + ".";
        }
    }

    /**
     * @return one status line per input exported
     */
    public String status() {
        return String.join(System.lineSeparator(), statuses);
    }

    /**
     * Closes the bulk files and the connectors.
     */
    @Override
    public void close() throws Exception {
        // Closing flushes the buffered bulk lines. Call close only after export() returns, because
        // the writers are shared by all inputs.
        for (BufferedWriter writer : writers.values()) writer.close();
        writers.clear();
        // Only the added connectors are closed here; the readers' default connectors are not in
        // this list.
        for (Connector<Object, Entity> connector : connectors)
            if (connector instanceof AutoCloseable) ((AutoCloseable) connector).close();
    }
}
