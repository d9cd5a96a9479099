package org.lanlatra.io.reader;

import org.lanlatra.domain.Peak;

/**
 * Reads the peaks of a BED file: chrom, start, end and name (the feature).
 */
class PeakReader extends StreamReader<Peak> {

    PeakReader(ReaderRequest request) {
        super(request, false);
    }

    @Override
    protected Peak parse(String[] fields) {
        // Four columns are needed here, and the name is the feature. Coordinates are kept as
        // written in the file.
        if (fields.length < 4) return null;
        return new Peak(fields[0], Long.parseLong(fields[1]), Long.parseLong(fields[2]), fields[3]);
    }
}
