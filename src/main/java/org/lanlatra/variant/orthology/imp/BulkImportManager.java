/*
 * Writes a stream of entities to gzip-compressed CSV files in one directory, with one data file
 * and one header file per concrete entity class. saveAll builds a class-to-writer map and passes
 * it as the context to saveChunk through a task that saveChunks repeats until the reader is empty.
 * save expands each chunk through the connector, writes one CSV line per entity and adds to the
 * shared count. Writers open on the first entity of each class, and after saveAll they are closed
 * or only flushed, depending on closeOnSave.
 */
package org.lanlatra.variant.orthology.imp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.lanlatra.domain.Entity;
import org.lanlatra.io.TimeInfo;
import org.lanlatra.io.connector.Connector;
import org.lanlatra.io.reader.StreamReader;

/**
 * Saves a collection of graph entities.
 *
 * @param <T>
 *            the generic type
 */
public class BulkImportManager<T extends Entity> extends AbstractImportManager<T>
    implements AutoCloseable
{
    /**
     * Output directory. The constructor rejects a path that is not an existing directory and
     * creates none.
     */
    private Path dir;
    /**
     * When true, each saveAll closes its writers, so a later saveAll deletes and rewrites the
     * files. When false, a later saveAll appends to the same open files until close is called.
     */
    private boolean closeOnSave = true;
    /**
     * Writers keyed by the entity's runtime class, so each subclass gets its own files. Null
     * before the first saveAll and after close.
     */
    private Map<Class<? extends Entity>, BufferedWriter> context;
    
    /**
     * Instantiates a new import manager.
     */
    public BulkImportManager(Path dir) throws IOException
    {
        this(dir, null);
    }
    
    /**
     * Instantiates a new import manager with a connector that can be used transform download
     * beans into managed beans.
     *
     * @param connector
     *            the connector
     */
    public BulkImportManager(Path dir, Connector<T, Entity> connector) throws IOException
    {
        super(connector);
        this.dir = dir;
        
        if(!Files.isDirectory(dir))
        {
            throw new IOException("The bulk import files "
                + "must be built in a directory! '" + dir + "'");
        }
    }

    @Override
    public long saveAll(final StreamReader<T> reader, final Consumer<TimeInfo> onClose)
        throws InterruptedException, IOException
    {
        // Reuses the map that an earlier saveAll left open when closeOnSave is false, so its
        // writers are not reopened.
        if(context == null) context = new HashMap<>();

        try
        {
            // The returned count is the number of entities after connector expansion, not the
            // number of beans read.
            Runnable task = () -> saveChunk(context, reader, onClose);
            return saveChunks(reader, task);
        }
        finally
        {
            // Runs even when a chunk throws. A .csv.gz file is only a complete gzip file once
            // close has written its trailer.
            if(closeOnSave) close();
            else flush();
        }
    }

    /* (non-Javadoc)
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public void close()
    {
        if(context == null) return;
        
        // A writer that fails to close is logged, and the rest are still closed.
        context.values().stream().forEach(buf ->
        {
            try
            {
                buf.close();
            }
            catch (IOException e)
            {
                logger.error("Cannot close writer!", e);
            }
        });

        context.clear();
        context = null;
    }

    /**
     * Flush the writers.
     */
    public void flush()
    {
        if(context == null) return;
        
        context.values().stream().forEach(buf ->
        {
            try
            {
                buf.flush();
            }
            catch (IOException e)
            {
                logger.error("Cannot flush writer!", e);
            }
        });
    }

    private BufferedWriter getWriter(Map<Class<? extends Entity>, BufferedWriter> context,
            Entity entity)
    {
        if(context.containsKey(entity.getClass()))
        {
            return context.get(entity.getClass());
        }
        
        try
        {
            // For an entity of class Gene, this writes Gene-header.csv holding getHeader() with no
            // line break, closes it at once, then opens Gene.csv.gz for the rows. Both files are
            // deleted first.
            Path hpath = dir.resolve(entity.getClass().getSimpleName() + "-header.csv");
            FileUtils.deleteQuietly(hpath.toFile());
            try (BufferedWriter hbuf = Files.newBufferedWriter(hpath))
            {
                hbuf.write(entity.getHeader());
            }
            
            Path path = dir.resolve(entity.getClass().getSimpleName() + ".csv.gz");
            FileUtils.deleteQuietly(path.toFile());
            
            OutputStream out = new GZIPOutputStream(Files.newOutputStream(path));
            // No charset is given, so the rows use the platform default encoding.
            BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(out));
            context.put(entity.getClass(), buf);
            return buf;
        }
        catch (IOException e)
        {
            logger.error("Cannot open file!", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void save(
        final Object context,
        final Collection<T> chunk,
        final Consumer<TimeInfo> onClose)
    {
        // saveAll passes its class-to-writer map as the context, which is what makes this cast
        // hold.
        @SuppressWarnings("unchecked")
        Map<Class<? extends Entity>, BufferedWriter> buffers =
            (Map<Class<? extends Entity>, BufferedWriter>) context;

        TimeInfo info = (onClose != null ? new TimeInfo() : null);

        Collection<Entity> items = expand(chunk);
        
        // A dry run counts the entities but opens, deletes and writes no file.
        if(!isDryRun()) for(Entity entity : items)
        {
            String line = entity.toCsv();
            BufferedWriter writer = getWriter(buffers, entity);
            try
            {
                writer.write(line);
                writer.newLine();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        // The callback gets the chunk's bean count, while count grows by expanded entities. For
        // example, 10 beans that each stream into 3 entities report 10 here and add 30 to count.
        if(info != null) info.setCount(chunk.size());

        count += items.size();

        // Called once per chunk, in a dry run too.
        if(onClose != null) onClose.accept(info);
    }

    /**
     * Expand the items into entity instances.
     *
     * @param items
     *            the items
     * @return the collection
     */
    @SuppressWarnings("unchecked")
    private Collection<Entity> expand(final Collection<T> items)
    {

        Collection<Entity> chunk = null;

        // With no connector, the beans are themselves the entities, since T extends Entity.
        if(connector == null) chunk = (Collection<Entity>) (Collection<?>) items;
        else
            chunk = items.stream()
                .flatMap(bean -> connector.stream(bean))
                .filter(c -> c != null)
                .collect(Collectors.toList());

        return chunk;
    }

    /**
     * Checks if is close on save.
     *
     * @return true, if is close on save
     */
    public boolean isCloseOnSave()
    {
        return closeOnSave;
    }

    /**
     * Sets the close on save.
     *
     * @param closeOnSave
     *            the new close on save
     */
    public void setCloseOnSave(boolean closeOnSave)
    {
        this.closeOnSave = closeOnSave;
    }
}
