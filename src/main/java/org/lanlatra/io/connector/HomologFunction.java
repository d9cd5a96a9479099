package org.lanlatra.io.connector;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.lanlatra.domain.Gene;
import org.lanlatra.domain.HomologGene;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the Ensembl gene id of a Homologene gene, from the gene names of a GTF file per taxon.
 *
 * @param <T> the type taken, a HomologGene
 * @param <R> the type given, the same HomologGene
 */
public class HomologFunction<T, R> implements Function<T, R>, AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(HomologFunction.class);

    private final String name;
    /**
     * One GTF per taxon; adding a taxon again keeps the last file.
     */
    private final Map<Integer, Path> files = new HashMap<>();
    private final Map<Integer, Map<String, String>> ids = new HashMap<>();

    /**
     * @param name the name of the gene id cache
     */
    public HomologFunction(String name) {
        this.name = name;
    }

    /**
     * @param taxon the NCBI taxon id
     * @param gtf the GTF file of that taxon's genes
     */
    public void add(int taxon, Path gtf) {
        files.put(taxon, gtf);
    }

    /**
     * Builds the gene id cache: the gene id of each gene name, per taxon.
     *
     * @throws ReaderException if a GTF file cannot be read
     */
    public void create() throws ReaderException {
        for (Map.Entry<Integer, Path> file : files.entrySet()) {
            // computeIfAbsent merges into an existing taxon map, so calling create() again adds
            // rather than replaces.
            Map<String, String> byName = ids.computeIfAbsent(file.getKey(), k -> new HashMap<>());
            // The reader may give other entities as well; only genes with a name are kept. When a
            // name repeats within a taxon, the last gene id wins.
            ReaderFactory.<Object>getReader(new ReaderRequest(null, file.getValue())).stream()
                    .filter(g -> g instanceof Gene && ((Gene) g).getName() != null)
                    .forEach(g -> byName.put(((Gene) g).getName(), ((Gene) g).getGeneId()));
        }
        logger.info("Gene id cache '{}' holds the genes of taxa {}", name, ids.keySet());
    }

    /**
     * Sets the gene id of the HomologGene, null when its symbol is not mapped.
     */
    @SuppressWarnings("unchecked")
    @Override
    public R apply(T item) {
        HomologGene gene = (HomologGene) item;
        // An unknown taxon looks up in an empty map. An unknown taxon or symbol yields null, which
        // overwrites any earlier gene id.
        gene.setGeneId(ids.getOrDefault(gene.getTaxon(), Map.of()).get(gene.getSymbol()));
        return (R) gene;
    }

    /**
     * Drops the cache.
     */
    @Override
    public void close() {
        // The files are kept. After close, apply() gives null ids until create() runs again.
        ids.clear();
    }
}
