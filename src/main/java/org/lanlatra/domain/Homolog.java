package org.lanlatra.domain;

import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.StartNode;

/**
 * Two genes of one Homologene group.
 */
@RelationshipEntity(type = "HOMOLOG")
public class Homolog extends Entity {

    @StartNode
    private Gene from;

    @EndNode
    private Gene to;

    private int hid;

    /**
     * A homolog without values.
     */
    public Homolog() {
    }

    /**
     * @param from the gene id of the first gene
     * @param hid the Homologene group id
     * @param to the gene id of the second gene
     */
    public Homolog(String from, int hid, String to) {
        // The genes exist only to carry their ids into values(); nothing else of them is set.
        this.from = new Gene(from);
        this.hid = hid;
        this.to = new Gene(to);
    }

    @Override
    protected String[] header() {
        return new String[] {":START_ID", "hid", ":END_ID", ":TYPE"};
    }

    @Override
    protected Object[] values() {
        // Needs the three-argument constructor, since the genes are null otherwise. An unset group
        // is written as 0.
        return new Object[] {from.getGeneId(), hid, to.getGeneId(), "HOMOLOG"};
    }
}
