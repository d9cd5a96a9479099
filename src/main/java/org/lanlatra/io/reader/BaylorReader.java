package org.lanlatra.io.reader;

import org.lanlatra.domain.Ortholog;

/**
 * Reads ortholog pairs: a header, then a gene id and its ortholog gene id in the first two columns.
 */
class BaylorReader extends StreamReader<Ortholog> {

    BaylorReader(ReaderRequest request) {
        super(request, true);
    }

    @Override
    protected Ortholog parse(String[] fields) {
        // A line with fewer than two fields gives no item and is skipped.
        return fields.length < 2 ? null : new Ortholog(fields[0], fields[1]);
    }
}
