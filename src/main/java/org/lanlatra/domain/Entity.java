package org.lanlatra.domain;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.neo4j.ogm.annotation.GeneratedValue;
import org.neo4j.ogm.annotation.Id;
import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.RelationshipEntity;

/**
 * Base of every graph entity: holds the OGM id and writes the entity as one line of a
 * neo4j-admin bulk import file.
 */
public abstract class Entity {

    /**
     * Generated by OGM only; header() and values() never include it, so it never reaches a bulk
     * file.
     */
    @Id
    @GeneratedValue
    private Long id;

    /** The bulk file delimiter, from the "delimiter" system property. */
    private transient String delimiter = System.getProperty("delimiter", "|");

    /**
     * @return true when this class is mapped as a node.
     */
    public boolean isNode() {
        return getClass().isAnnotationPresent(NodeEntity.class);
    }

    /**
     * @return true when this class is mapped as a relationship.
     */
    public boolean isRelationship() {
        return getClass().isAnnotationPresent(RelationshipEntity.class);
    }

    /**
     * @return the neo4j-admin header line of this entity's bulk file.
     */
    public String getHeader() {
        // The cast passes the columns as the varargs array itself, so each column becomes its own
        // field.
        return join((Object[]) header());
    }

    /**
     * @return this entity as one line of its bulk file; an empty value is written as nothing.
     */
    public String toCsv() {
        return join(values());
    }

    /**
     * @return the header columns.
     */
    protected abstract String[] header();

    /**
     * @return the values in the order of the header columns.
     */
    protected abstract Object[] values();

    private String join(Object... values) {
        // Values are written unquoted, so none may contain the delimiter. A null becomes an empty
        // field between two delimiters.
        return Arrays.stream(values).map(v -> v == null ? "" : String.valueOf(v))
                .collect(Collectors.joining(delimiter));
    }

    /**
     * @param delimiter the bulk file delimiter to set
     */
    public void setDelimiter(String delimiter) {
        // The header and data lines of one file line up only when both are written with the same
        // delimiter.
        this.delimiter = delimiter;
    }
}
