/*
 * Parses tab-separated eQTL rows into EQTL items; StreamReader passes the header line to
 * readHeader, which stores the column indexes that parse then uses, and the tissue is fixed once
 * per file from its name.
 */
package org.lanlatra.io.reader;

import java.util.List;

import org.lanlatra.domain.EQTL;

/**
 * Reads GTEx eQTL pairs (variant_id, gene_id, pval_nominal); the tissue is the file name before
 * its first '.'.
 */
class EQTLReader extends StreamReader<EQTL> {

    private final String tissue;
    private int variant;
    private int gene;
    private int pval;

    EQTLReader(ReaderRequest request) {
        super(request, true);
        String name = request.getPath().getFileName().toString();
        // For example "Lung.v8.pairs.txt.gz" gives "Lung"; a name without '.' is kept whole.
        tissue = name.split("\\.")[0];
    }

    @Override
    protected void readHeader(List<String> columns) throws ReaderException {
        variant = column(columns, "variant_id");
        gene = column(columns, "gene_id");
        pval = column(columns, "pval_nominal");
    }

    @Override
    protected EQTL parse(String[] fields) {
        EQTL eqtl = new EQTL();
        eqtl.setVariantId(fields[variant]);
        // Drops a version suffix from the gene id, e.g. "G1.5" becomes "G1".
        eqtl.setGeneId(fields[gene].split("\\.")[0]);
        eqtl.setPValue(Double.valueOf(fields[pval]));
        eqtl.setTissue(tissue);
        return eqtl;
    }
}
