package org.lanlatra.variant.orthology.transaction;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lanlatra.domain.Entity;
import org.lanlatra.io.TimeInfo;
import org.lanlatra.io.connector.Connector;
import org.lanlatra.io.reader.StreamReader;
import org.lanlatra.variant.orthology.imp.AbstractImportManager;
import org.neo4j.ogm.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import a batch of collections into the graph. Each stage is completely saved to the graph before
 * the next stage is started.
 *
 * @param <T> the type of node
 */
public class ChunkedImportManager<T extends Entity> extends AbstractImportManager<T> {

    private static final Logger logger = LoggerFactory.getLogger(ChunkedImportManager.class);

    /** The neo4j ogm session */
    private Session session;


    /**
     * Constructs a chunked manager
     *
     * @param session neo4j ogm session
     */
    public ChunkedImportManager(Session session) {
        // With no connector, items are saved as they are, without expansion.
        this(session, null);
    }


    /**
     * Constructs a chunked manager
     *
     * @param session neo4j ogm session
     * @param connector consumer attached to session
     */
    public ChunkedImportManager(Session session, Connector<T,Entity> connector) {
        super(connector);
        this.session = session;
        // Also set after super(connector); the chunk expansion below reads this field.
        this.connector = connector;
    }

    @Override
    public long saveAll(StreamReader<T> reader, Consumer<TimeInfo> onClose) throws InterruptedException {
        // Null context: chunked mode uses no semaphore, so nothing is released after each chunk.
        Runnable task = () -> saveChunk(null, reader, onClose);
        return saveChunks(reader, task);
    }

    @Override
    protected void save(Object context, Collection<T> items, Consumer<TimeInfo> onClose) {
        // Timing is only collected when someone will consume it.
        TimeInfo info = onClose != null ? new TimeInfo() : null;
        // A fresh manager per chunk, so each chunk is committed in its own transaction over the
        // shared session.
        AbstractTransactionManager<Collection<Entity>> man = new ChunkedTransactionManager<>(session);
        try {
            // Expansion happens inside the try so a connector failure still closes the manager.
            Collection<Entity> chunk = expand(items);
            save(man, session, chunk);
            if (info != null) {
                info.setCount(chunk.size());
            }
            // Counts the expanded entities, not the input items; one item with three connections
            // adds 3.
            this.count += chunk.size();
        } finally {
            if (man != null) {
                // Clears the shared session after every chunk, so saved entities are not held
                // between chunks.
                man.close();
            }
            if (info != null) {
                info.close();
            }
        }
        // Called only after a successful save; an exception skips the callback.
        if (onClose != null) {
            onClose.accept(info);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Collection<Entity> expand(Collection<T> items) {
        Collection<Entity> chunk;

        if (connector == null) {
            // Unchecked cast; valid because T extends Entity.
            chunk = (Collection<Entity>) (Collection) items;
        } else {
            // Null entries from the connector are dropped before saving.
            chunk = items.stream()
                .flatMap(bean -> connector.stream(bean, session))
                .filter(c -> c != null)
                .collect(Collectors.toList());
        }
        return chunk;
    }

}
