package org.lanlatra.domain;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * An Ensembl gene.
 */
@NodeEntity
public class Gene extends GeneticEntity {

    private String geneId;
    private String name;

    /**
     * A gene without values.
     */
    public Gene() {
    }

    /**
     * @param geneId the Ensembl gene id
     */
    public Gene(String geneId) {
        this.geneId = geneId;
    }

    @Override
    protected String[] header() {
        // "geneId:ID" is the id that the :START_ID and :END_ID of EQTL, Homolog and Ortholog lines
        // refer to.
        return new String[] {"geneId:ID", "name", "chr", "start:long", "end:long", "species", ":LABEL"};
    }

    @Override
    protected Object[] values() {
        return new Object[] {geneId, name, getChr(), getStart(), getEnd(), getSpecies(), "Gene"};
    }

    @Override
    public String getGeneId() {
        return geneId;
    }

    @Override
    public String getIdentifier() {
        return geneId;
    }

    @Override
    public void setIdentifier(String identifier) {
        // getGeneId, getIdentifier and this setter share the one field, so the bulk id is always
        // the gene id.
        this.geneId = identifier;
    }

    /**
     * @return the gene name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the gene name to set
     */
    public void setName(String name) {
        this.name = name;
    }
}
