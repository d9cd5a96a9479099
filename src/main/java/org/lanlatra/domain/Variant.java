package org.lanlatra.domain;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Transient;

/**
 * A sequence variant with its dbSNP rs id.
 */
@NodeEntity
public class Variant extends GeneticEntity {

    private String rsId;

    /** The effects read with the variant; the connector turns them into relationships. */
    @Transient
    private List<VariantEffect> effects = new ArrayList<>();

    /**
     * A variant without values.
     */
    public Variant() {
    }

    /**
     * @param rsId the rs id
     */
    public Variant(String rsId) {
        this.rsId = rsId;
    }

    @Override
    protected String[] header() {
        return new String[] {"rsId:ID", "chr", "start:long", "end:long", "species", ":LABEL"};
    }

    @Override
    protected Object[] values() {
        // DirectSave splits variant files on this chr value, so it must be set before saving.
        return new Object[] {rsId, getChr(), getStart(), getEnd(), getSpecies(), "Variant"};
    }

    /**
     * @return the rs id
     */
    public String getRsId() {
        return rsId;
    }

    /**
     * @param rsId the rs id to set
     */
    public void setRsId(String rsId) {
        this.rsId = rsId;
    }

    @Override
    public String getIdentifier() {
        // The rs id is the bulk id that EQTL and VariantEffect lines use as :START_ID.
        return rsId;
    }

    @Override
    public void setIdentifier(String identifier) {
        this.rsId = identifier;
    }

    /**
     * @return the effects read with this variant
     */
    public List<VariantEffect> getEffects() {
        // Returns the live list, so effects are added to it in place.
        return effects;
    }
}
