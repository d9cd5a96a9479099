package org.lanlatra.io.connector;

import java.util.function.Function;
import java.util.stream.Stream;

import org.neo4j.ogm.session.Session;

/**
 * Turns an item that was read into the entities to save, e.g. a variant into the variant and its
 * effects on transcripts.
 *
 * @param <T> the item type
 * @param <R> the entity type
 */
@FunctionalInterface
public interface Connector<T, R> extends Function<T, Stream<R>> {

    /**
     * @param item the item
     * @param session the database to link against, or null for none
     * @return the entities
     */
    Stream<R> stream(T item, Session session);

    /**
     * @param item the item
     * @return the entities, without a database
     */
    default Stream<R> stream(T item) {
        // The null session means nothing is linked against a database.
        return stream(item, null);
    }

    @Override
    default Stream<R> apply(T item) {
        // Lets a connector be used directly as a Function, e.g. in Stream.flatMap.
        return stream(item);
    }
}
