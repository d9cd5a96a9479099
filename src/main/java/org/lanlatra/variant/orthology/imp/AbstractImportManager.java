package org.lanlatra.variant.orthology.imp;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.lanlatra.domain.Entity;
import org.lanlatra.io.TimeInfo;
import org.lanlatra.io.connector.Connector;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.StreamReader;
import org.lanlatra.variant.orthology.transaction.AbstractTransactionManager;
import org.lanlatra.variant.orthology.transaction.ParallelImportManager;
import org.neo4j.ogm.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Abstract import manager.
 * 
 * @param <T>
 *            The type of entity that can be consumed..
 */
public abstract class AbstractImportManager<T extends Entity>
{

    /** The logger. */
    protected static final Logger logger = LoggerFactory.getLogger(ParallelImportManager.class);

    /** The connector need. */
    protected Connector<T, Entity> connector;

    /** The count. */
    protected volatile int count;

    /** The dry run. */
    protected boolean dryRun;

    /**
     * Instantiates a new abstract import manager.
     */
    protected AbstractImportManager()
    {
        super();
    }

    /**
     * Instantiates a new import manager with a connector that can be used transform download
     * beans into managed beans.
     *
     * @param connector
     *            the connector
     */
    protected AbstractImportManager(final Connector<T, Entity> connector)
    {
        super();
        this.connector = connector;
    }

    /**
     * Save all items read from a StreamReader.
     *
     * @param reader
     *            the reader
     * @return the record count
     * @throws InterruptedException
     *             the interrupted exception
     * @throws IOException
     *             cannot write the data.
     */
    public long saveAll(final StreamReader<T> reader) throws InterruptedException, IOException
    {
        // Passing null means no TimeInfo is built or reported for each chunk.
        return saveAll(reader, null);
    }

    /**
     * Save all items read from a StreamReader.
     *
     * @param reader
     *            the reader
     * @param onClose
     *            the on close
     * @return the record count
     * @throws InterruptedException
     *             the interrupted exception
     * @throws IOException
     *             cannot write the data.
     */
    public abstract long saveAll(StreamReader<T> reader, Consumer<TimeInfo> onClose)
        throws InterruptedException, IOException;

    /**
     * Checks if is dry run execution.
     *
     * @return true, if is dry run
     */
    public boolean isDryRun()
    {
        return dryRun;
    }

    /**
     * Sets the dry run.
     *
     * @param dryRun
     *            the new dry run
     */
    public void setDryRun(final boolean dryRun)
    {
        this.dryRun = dryRun;
    }

    /**
     * Save chunk.
     *
     * @param context
     *            the context
     * @param reader
     *            the reader
     * @param onClose
     *            the on close
     */
    protected void saveChunk(
        final Object context,
        final StreamReader<T> reader,
        final Consumer<TimeInfo> onClose)
    {
        // A null chunk from the reader is skipped, so nothing is saved and the count is left as it
        // is.
        List<T> beans = getChunk(reader);

        if (beans == null) return;

        save(context, beans, onClose);
    }

    /**
     * Gets the chunk.
     *
     * @param reader
     *            the reader
     * @return the chunk
     */
    protected List<T> getChunk(final StreamReader<T> reader)
    {
        try
        {
            // ReaderException is checked, so it is wrapped in a RuntimeException because this
            // method is called from a Runnable that cannot throw it.
            return reader.wind();
        }
        catch (ReaderException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Save the chunk.
     *
     * @param context
     *            the context
     * @param chunk
     *            the chunk
     * @param onClose
     *            the on close
     */
    protected abstract void
        save(final Object context, final Collection<T> chunk, final Consumer<TimeInfo> onClose);

    /**
     * Save the chunks.
     *
     * @param reader
     *            the reader
     * @param task
     *            the task
     * @return the long
     * @throws InterruptedException
     *             the interrupted exception
     */
    protected long saveChunks(final StreamReader<T> reader, final Runnable task)
        throws InterruptedException
    {
        // The count is reset at the start of every run, so the value returned covers only this
        // reader. The subclass save adds to it.
        count = 0;

        // The loop runs until the reader reports empty. The task must consume from this same
        // reader, or the loop never ends.
        while (!reader.isEmpty())
        {

            task.run();
        }

        // The count is volatile but the += in subclasses is not atomic, so this total holds only
        // when chunks are saved on one thread, as in this loop.
        return count;
    }

    /**
     * Gets the connector.
     *
     * @return the connector
     */
    public Connector<T, Entity> getConnector()
    {
        return connector;
    }

    /**
     * Sets the connector.
     *
     * @param connector
     *            the new connector
     */
    public void setConnector(final Connector<T, Entity> connector)
    {
        this.connector = connector;
    }

    /**
     * Apply the save or execute a dry run.
     *
     * @param man
     *            the man
     * @param session
     *            the session
     * @param nodes
     *            the nodes
     * @return the int
     */
    protected int save(
        final AbstractTransactionManager<Collection<Entity>> man,
        final Session session,
        final Collection<Entity> nodes)
    {
        // A dry run writes nothing and only sleeps one millisecond per chunk. An interrupt during
        // that sleep is logged and the run continues.
        if (isDryRun()) try
        {
            // Force some wait.
            Thread.sleep(1);
        }
        catch (InterruptedException e)
        {
            logger.error("Problem sleeping during dry run", e);
        }
        else if (man == null && session != null) session.save(nodes);
        else man.save(nodes);

        // The return is always 1, meaning one chunk was handled, whether it was saved or only a
        // dry run.
        return 1;
    }
}
