package org.lanlatra.domain;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * A peak of a BED file, e.g. of the feature H3K4me3.
 */
@NodeEntity
public class Peak extends GeneticEntity {

    private String peakId;
    private String feature;

    /**
     * A peak without values.
     */
    public Peak() {
    }

    /**
     * @param chr the chromosome
     * @param start the start
     * @param end the end
     * @param feature the feature, e.g. H3K4me3
     */
    public Peak(String chr, long start, long end, String feature) {
        setLocation(chr, start, end);
        this.feature = feature;
        // E.g. H3K4me3, "chr1", 100, 200 gives "H3K4me3:chr1:100-200". The same feature and
        // location always give the same id.
        this.peakId = feature + ":" + chr + ":" + start + "-" + end;
    }

    @Override
    protected String[] header() {
        return new String[] {"peakId:ID", "chr", "start:long", "end:long", "feature", ":LABEL"};
    }

    @Override
    protected Object[] values() {
        return new Object[] {peakId, getChr(), getStart(), getEnd(), feature, "Peak"};
    }

    /**
     * @return the feature
     */
    public String getFeature() {
        return feature;
    }

    @Override
    public String getIdentifier() {
        return peakId;
    }

    @Override
    public void setIdentifier(String identifier) {
        // Replaces only the id; the feature and location are unchanged.
        this.peakId = identifier;
    }
}
