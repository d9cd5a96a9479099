package org.lanlatra.variant.orthology.transaction;

import java.util.Collection;

import org.lanlatra.io.TimeInfo;
import org.neo4j.ogm.session.Session;
import org.neo4j.ogm.transaction.Transaction;

/**
 * Processes the given entities in one transaction
 *
 * @param <T> a collection of entities
 */
public class ChunkedTransactionManager<T extends Collection> extends AbstractTransactionManager<T> {

    /**
     * Constructor for transact.
     *
     * @param session neo4j ogm session
     */
    public ChunkedTransactionManager(Session session) {
        super(session);
    }

    /**
     * Persists an entity in the graph. The nodes are available when .save() exits and transaction
     * is committed.
     *
     * @param nodes the nodes
     * @param info progress info or null
     */
    @Override
    public int save(Object nodes, TimeInfo info) {
        // The caller must pass a Collection; anything else throws ClassCastException before a
        // transaction starts.
        Collection<?> col = (Collection<?>) nodes;

        // try-with-resources closes the transaction even when save throws, so an uncommitted chunk
        // is not left open.
        try (Transaction trans = session.beginTransaction()){
            // Saves the whole collection in one call, so the chunk commits or fails as a unit.
            session.save(nodes);
            if (info != null) {
                info.setCount(col.size());
            }
            trans.commit();
            return col.size();
        }
    }
}
