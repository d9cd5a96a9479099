package org.lanlatra.domain;

import java.util.Objects;

import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.StartNode;

/**
 * A gene and its ortholog gene, with the source that gave the pair (ENSEMBL, BAYLOR).
 */
@RelationshipEntity(type = "ORTHOLOG")
public class Ortholog extends Entity {

    @StartNode
    private Gene from;

    @EndNode
    private Gene to;

    private String source;

    /**
     * An ortholog without values.
     */
    public Ortholog() {
    }

    /**
     * @param from the gene id
     * @param to the ortholog gene id
     */
    public Ortholog(String from, String to) {
        this.from = new Gene(from);
        this.to = new Gene(to);
    }

    @Override
    protected String[] header() {
        return new String[] {":START_ID", "source", ":END_ID", ":TYPE"};
    }

    @Override
    protected Object[] values() {
        // Goes through the null-tolerant getters, so an ortholog made without genes writes empty
        // id fields.
        return new Object[] {getFrom(), source, getTo(), "ORTHOLOG"};
    }

    /**
     * @return the gene id
     */
    public String getFrom() {
        // The null check lets the no-argument ortholog be hashed and compared.
        return from == null ? null : from.getGeneId();
    }

    /**
     * @return the ortholog gene id
     */
    public String getTo() {
        return to == null ? null : to.getGeneId();
    }

    /**
     * @param source the source to set
     * @return this ortholog
     */
    public Ortholog setSource(String source) {
        // Returns this for chaining, e.g. new Ortholog(a, b).setSource("ENSEMBL").
        this.source = source;
        return this;
    }

    @Override
    public int hashCode() {
        // The same pair from two sources gives two distinct orthologs, and a->b differs from b->a.
        return Objects.hash(getFrom(), getTo(), source);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Ortholog)) return false;
        Ortholog other = (Ortholog) obj;
        // Uses exactly the fields of hashCode(); keep the two in step.
        return Objects.equals(getFrom(), other.getFrom()) && Objects.equals(getTo(), other.getTo())
                && Objects.equals(source, other.source);
    }
}
