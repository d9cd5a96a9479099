package org.lanlatra.io.reader;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * What to read: the file, the species of its items and, optionally, the reader to use.
 */
public class ReaderRequest {

    private final String species;
    private final Path path;
    /**
     * When the hint is set, it overrides both the species and the file name.
     */
    private String readerHint;

    /**
     * A request that names a file only, e.g. to ask if it is supported.
     *
     * @param fileName the file name
     */
    public ReaderRequest(String fileName) {
        // The species is null, so the reader is chosen by hint or by file name.
        this(null, Paths.get(fileName));
    }

    /**
     * @param species the species, or the name of a reader (Homologene, Peaks, BAYLOR)
     * @param path the file
     */
    public ReaderRequest(String species, Path path) {
        this.species = species;
        this.path = path;
    }

    /**
     * @param species the species, or the name of a reader (Homologene, Peaks, BAYLOR)
     * @param file the file
     */
    public ReaderRequest(String species, File file) {
        this(species, file.toPath());
    }

    /**
     * @param readerHint the name of the reader to use
     */
    public void setReaderHint(String readerHint) {
        this.readerHint = readerHint;
    }

    /**
     * @return the name of the reader to use, or null
     */
    public String getReaderHint() {
        return readerHint;
    }

    /**
     * @return the species
     */
    public String getSpecies() {
        return species;
    }

    /**
     * @return the file
     */
    public Path getPath() {
        return path;
    }

    /**
     * @return the file name in lower case without a .gz suffix
     */
    public String getBaseName() {
        String name = path.getFileName().toString().toLowerCase();
        // Only a trailing .gz is removed, so A.GTF.GZ becomes a.gtf.
        return name.endsWith(".gz") ? name.substring(0, name.length() - 3) : name;
    }
}
