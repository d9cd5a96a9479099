package org.lanlatra.domain;

/**
 * An entity that lies on a chromosome; the location is what the overlap connectors compare.
 */
public abstract class GeneticEntity extends Entity {

    private String chr;
    private Long start;
    private Long end;
    private String species;

    /**
     * @return the id that the bulk files use for this entity.
     */
    public abstract String getIdentifier();

    /**
     * @param identifier the id that the bulk files use for this entity
     */
    public abstract void setIdentifier(String identifier);

    /**
     * @return the Ensembl gene id, or null when this entity has none.
     */
    public String getGeneId() {
        // Only Gene, HomologGene and Transcript override this; any other located entity answers
        // null.
        return null;
    }

    /**
     * Sets the location.
     *
     * @param chr the chromosome
     * @param start the start
     * @param end the end
     */
    public void setLocation(String chr, Long start, Long end) {
        // The three are set together, and any may be null. A null start or end is written as an
        // empty field, and overlap checks need all three.
        this.chr = chr;
        this.start = start;
        this.end = end;
    }

    /**
     * @return the species
     */
    public String getSpecies() {
        return species;
    }

    /**
     * @param species the species to set
     */
    public void setSpecies(String species) {
        this.species = species;
    }

    /**
     * @return the chromosome
     */
    public String getChr() {
        return chr;
    }

    /**
     * @return the start
     */
    public Long getStart() {
        return start;
    }

    /**
     * @return the end
     */
    public Long getEnd() {
        return end;
    }
}
