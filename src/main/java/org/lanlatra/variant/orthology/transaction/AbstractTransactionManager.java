package org.lanlatra.variant.orthology.transaction;

import java.util.function.Consumer;

import org.lanlatra.domain.Entity;
import org.lanlatra.io.TimeInfo;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.StreamReader;
import org.neo4j.ogm.session.Session;

/**
 * Base class for transaction managers
 *
 * @param <T> the type of node saved
 *
 */
public abstract class AbstractTransactionManager<T> implements AutoCloseable {

    /**
     * Null when built with the no-argument constructor, so subclasses that call the session must
     * be given one.
     */
    protected final Session session;

    /**
     * Constructor for transact without a session.
     */
    public AbstractTransactionManager() {
        this.session = null;
    }

    /**
     * Constructor for transact.
     *
     * @param session neo4j ogm session
     */
    public AbstractTransactionManager(Session session) {
        // The session is shared, not owned: close() only clears it and never closes it.
        this.session = session;
    }

    /**
     * Persists an entity in the graph. The nodes are available when .save() exits and transaction
     * is committed.
     *
     * @param nodes the nodes
     */
    public int save(T nodes) {
        return save(nodes, null);
    }


    /**
     * Persists an entity in the graph. The nodes are available when .save() exits and transaction
     * is committed.
     *
     * @param nodes the nodes
     * @param info progress info or null
     */
    public abstract int save(Object nodes, TimeInfo info);

    /**
     * Closes the TransactionManager but not the session
     */
    public void close() {
        // Guards the no-session constructor; clearing drops the entities the session tracks so
        // memory does not grow across batches.
        if (session != null) {
            session.clear();
        }
    }

    /**
     * Processes the stream. The nodes will be persisted after .saveAll() exits.
     *
     * @param reader the stream of beans
     * @param onClose consumer which gets called when the stream is closed
     * @return the number of beans persisted.
     * @throws InterruptedException if interrupted
     * @throws ReaderException on StreamReader error
     */
    public <E extends Entity> long saveAll(StreamReader<E> reader, Consumer<TimeInfo> onClose) throws InterruptedException, ReaderException {
        // Created outside the try so the finally block can still pass it to onClose after the
        // try-with-resources has closed it.
        TimeInfo info = new TimeInfo();
        try (TimeInfo timeInfo = info) {
            // The sum is an int per save, so counts beyond Integer.MAX_VALUE overflow before
            // widening to the long result.
            return reader.stream().mapToInt(bean -> save(bean, info)).sum();
        } finally {
            // Runs on both normal return and exception, so onClose always sees the closed timing
            // info.
            if (onClose != null) {
                onClose.accept(info);
            }
        }
    }
}
