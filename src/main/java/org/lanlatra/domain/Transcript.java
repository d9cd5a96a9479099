package org.lanlatra.domain;

import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Relationship;

/**
 * An Ensembl transcript, related to its gene.
 */
@NodeEntity
public class Transcript extends GeneticEntity {

    private String transcriptId;
    private String geneId;

    /**
     * Mapped by OGM only; the bulk line writes just the geneId column, not this relationship.
     */
    @Relationship(type = "TRANSCRIPT_OF")
    private Gene gene;

    /**
     * A transcript without values.
     */
    public Transcript() {
    }

    /**
     * @param transcriptId the Ensembl transcript id
     */
    public Transcript(String transcriptId) {
        this.transcriptId = transcriptId;
    }

    @Override
    protected String[] header() {
        // The geneId column holds the id copied by setGene, not a relationship.
        return new String[] {"transcriptId:ID", "geneId", "chr", "start:long", "end:long", "species", ":LABEL"};
    }

    @Override
    protected Object[] values() {
        return new Object[] {transcriptId, geneId, getChr(), getStart(), getEnd(), getSpecies(), "Transcript"};
    }

    /**
     * @return the transcript id
     */
    public String getTranscriptId() {
        return transcriptId;
    }

    @Override
    public String getGeneId() {
        return geneId;
    }

    @Override
    public String getIdentifier() {
        return transcriptId;
    }

    @Override
    public void setIdentifier(String identifier) {
        this.transcriptId = identifier;
    }

    /**
     * @return the gene of this transcript
     */
    public Gene getGene() {
        return gene;
    }

    /**
     * @param gene the gene of this transcript, which also gives its gene id
     */
    public void setGene(Gene gene) {
        this.gene = gene;
        // The id is copied when the gene is set; a later change to the gene's id does not reach
        // this transcript. The gene must not be null.
        this.geneId = gene.getGeneId();
    }
}
