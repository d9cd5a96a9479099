/*
 * Parses interval eQTL rows whose columns are found by name in the header, so their order in the
 * file may vary; each row becomes an INTERVAL EQTL with its gene id, interval and p-value.
 */
package org.lanlatra.io.reader;

import java.util.List;

import org.lanlatra.domain.EQTL;

/**
 * Reads interval eQTLs: gene_id, chr, start, end and pval columns.
 */
class JaxIntervalEQTLReader extends StreamReader<EQTL> {

    private int gene;
    private int chr;
    private int start;
    private int end;
    private int pval;

    JaxIntervalEQTLReader(ReaderRequest request) {
        super(request, true);
    }

    @Override
    protected void readHeader(List<String> columns) throws ReaderException {
        gene = column(columns, "gene_id");
        chr = column(columns, "chr");
        start = column(columns, "start");
        end = column(columns, "end");
        pval = column(columns, "pval");
    }

    @Override
    protected EQTL parse(String[] fields) {
        EQTL eqtl = new EQTL();
        eqtl.setGeneId(fields[gene]);
        // A non-numeric start, end or pval throws NumberFormatException, which ends the read.
        eqtl.setInterval(fields[chr], Long.valueOf(fields[start]), Long.valueOf(fields[end]));
        eqtl.setPValue(Double.valueOf(fields[pval]));
        eqtl.setType(EQTL.Type.INTERVAL);
        return eqtl;
    }
}
