package org.lanlatra.io.reader;

import java.util.Map;
import java.util.function.Function;

/**
 * Picks the reader of a request: by its hint, else by a species string that names a reader
 * (Homologene, Peaks, BAYLOR), else by the file name.
 */
public class ReaderFactory {

    /**
     * The keys are lower case and every lookup lowers the name, so BAYLOR and Baylor both match.
     */
    private static final Map<String, Function<ReaderRequest, StreamReader<?>>> readers = Map.of(
            "genes", GeneReader::new,
            "variants", VariantReader::new,
            "peaks", PeakReader::new,
            "homologene", HomologeneReader::new,
            "eqtl", EQTLReader::new,
            "jaxintervaleqtlreader", JaxIntervalEQTLReader::new,
            "baylor", BaylorReader::new);

    /**
     * txt maps to eqtl, so interval eQTL and Baylor files need a hint or a species that names
     * their reader.
     */
    private static final Map<String, String> extensions = Map.of(
            "gtf", "genes", "gvf", "variants", "bed", "peaks", "data", "homologene", "txt", "eqtl");

    private ReaderFactory() {
    }

    /**
     * @param request the request
     * @return true when a reader takes the file, by its name alone
     */
    public static boolean isSupported(ReaderRequest request) {
        return byFileName(request) != null;
    }

    /**
     * @param <T> the item type
     * @param request the request
     * @return the reader
     * @throws ReaderException if no reader takes the request
     */
    @SuppressWarnings("unchecked")
    public static <T> StreamReader<T> getReader(ReaderRequest request) throws ReaderException {
        String name = request.getReaderHint();
        // The species is used as a reader name only when it is a key; a real species falls through
        // to the file name.
        if (name == null && request.getSpecies() != null && readers.containsKey(request.getSpecies().toLowerCase()))
            name = request.getSpecies();
        if (name == null) name = byFileName(request);
        // A hint that is not a key fails here, with no fallback to the file name.
        if (name == null || !readers.containsKey(name.toLowerCase()))
            throw new ReaderException("No reader for '" + request.getPath() + "'");
        return (StreamReader<T>) readers.get(name.toLowerCase()).apply(request);
    }

    private static String byFileName(ReaderRequest request) {
        String name = request.getBaseName();
        // This takes the text after the last dot: a.gtf.gz gives gtf. A name with no dot is looked
        // up whole.
        return extensions.get(name.substring(name.lastIndexOf('.') + 1));
    }
}
