package org.lanlatra.variant.orthology.transaction;

import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lanlatra.domain.Entity;
import org.lanlatra.io.TimeInfo;
import org.lanlatra.io.connector.Connector;
import org.lanlatra.io.reader.StreamReader;
import org.lanlatra.variant.orthology.imp.AbstractImportManager;
import org.neo4j.ogm.session.Session;
import org.neo4j.ogm.session.SessionFactory;

/**
 * Save a list of entities, expand and save their connections in parallel. Each thread completes
 * writing to the graph before the thread exits.
 *
 * @param <T> the type of entity
 */
public class ParallelImportManager<T extends Entity> extends AbstractImportManager<T> {

    private int parallelization;
    private SessionFactory sessionFactory;
    private ThreadFactory factory;
    private Semaphore semaphore;


    /**
     * Constructor which use default parallelization setting
     *
     * @param sfactory session factory
     */
    public ParallelImportManager(SessionFactory sfactory) {
        // Defaults to one worker per available processor.
        this(sfactory, null, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Constructor which use default parallelization setting
     *
     * @param sfactory session factory
     * @param connector
     */
    public ParallelImportManager(SessionFactory sfactory, Connector<T, Entity> connector) {
        this(sfactory, connector, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Constructor with an explicit parallelization setting
     *
     * @param sfactory neo4j ogm session factory
     * @param connector
     * @param parallelization number of threads to use, values below 1 use the number of processors
     */
    public ParallelImportManager(SessionFactory sfactory,
                               Connector<T, Entity> connector, int parallelization) {
        super(connector);
        this.sessionFactory = sfactory;
        this.connector = connector;

        // Zero or negative values fall back to the processor count, so the semaphore always has at
        // least one permit.
        if (parallelization < 1) {
            parallelization = Runtime.getRuntime().availableProcessors();
        }
        this.parallelization = parallelization;
        this.factory = Executors.defaultThreadFactory();
        // Caps concurrent chunk saves at the parallelization level; each save releases one permit
        // when it ends.
        this.semaphore = new Semaphore(parallelization);
    }



    @Override
    public long saveAll(StreamReader<T> reader, Consumer<TimeInfo> onClose) throws InterruptedException {
        Runnable task = () -> {
            // The semaphore is handed over as the context so save can release the permit.
            saveChunk(semaphore, reader, onClose);
        };
        return saveChunks(reader, task);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void save(Object context, Collection<T> items, Consumer<TimeInfo> onClose) {
        Semaphore semaphore = (Semaphore) context;
        TimeInfo info = onClose != null ? new TimeInfo() : null;
        // Each chunk opens its own session because sessions are not shared across threads; dry
        // runs write nothing.
        Session session = isDryRun() ? new DummySession() : sessionFactory.openSession();
        AbstractTransactionManager<Collection<Entity>> man = new ChunkedTransactionManager<>(session);
        try {
            Collection<Entity> nodes = connector == null ? (Collection<Entity>) (Collection) items :
                items.stream()
                    .flatMap(bean -> connector.stream(bean, session))
                    .filter(c -> c != null)
                    .collect(Collectors.toList());
            save(man, session, nodes);

            if (info != null) {
                info.setCount(nodes.size());
            }
            // Updated from several worker threads at once without synchronization here.
            this.count += nodes.size();
        } finally {
            if (man != null) {
                man.close();
            }
            // Released in finally so a failed chunk still frees its permit; otherwise later chunks
            // could wait forever.
            semaphore.release();
            if (info != null) {
                info.close();
            }
        }
        // Skipped when the save throws.
        if (onClose != null) {
            onClose.accept(info);
        }
    }

}
