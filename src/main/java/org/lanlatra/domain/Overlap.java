package org.lanlatra.domain;

import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.StartNode;

/**
 * An entity whose location overlaps another's, e.g. a variant inside a peak or a gene.
 */
@RelationshipEntity(type = "OVERLAPS")
public class Overlap extends Entity {

    /**
     * Typed as GeneticEntity so any located entity can be either end; getIdentifier() picks that
     * entity's own id.
     */
    @StartNode
    private GeneticEntity from;

    @EndNode
    private GeneticEntity to;

    /**
     * An overlap without values.
     */
    public Overlap() {
    }

    /**
     * @param from the entity
     * @param to the entity that it overlaps
     */
    public Overlap(GeneticEntity from, GeneticEntity to) {
        this.from = from;
        this.to = to;
    }

    @Override
    protected String[] header() {
        return new String[] {":START_ID", ":END_ID", ":TYPE"};
    }

    @Override
    protected Object[] values() {
        // Each end must be non-null. An end without an id is written as an empty field.
        return new Object[] {from.getIdentifier(), to.getIdentifier(), "OVERLAPS"};
    }
}
