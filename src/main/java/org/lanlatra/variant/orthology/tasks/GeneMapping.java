package org.lanlatra.variant.orthology.tasks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.lanlatra.domain.Entity;
import org.lanlatra.domain.Gene;
import org.lanlatra.domain.Transcript;
import org.lanlatra.domain.Variant;
import org.lanlatra.domain.VariantEffect;
import org.neo4j.ogm.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Case mapping between variants, variant effects, transcripts and genes.
 * 
 * @param <T>
 *            the type created from the task processors. This is either a collection of graph
 *            entities, or string objects.
 */
public class GeneMapping<T> implements TaskGenerator<List<T>>
{
    /** The logger. */
    private static final Logger logger = LoggerFactory.getLogger(GeneMapping.class);

    /** The path to the csv data. */
    private Path data;

    /** The session to the database. */
    private Session session;

    /** The CSV format. */
    private CSVFormat format = CSVFormat.DEFAULT;

    /**
     * This map holds the one identifying property written for each entity type. It cannot be
     * changed once the class is loaded.
     */
    private static Map<Class<? extends Entity>, Function<Entity, String>> mappers;
    
    static
    {
        Map<Class<? extends Entity>, Function<Entity, String>> tmp = new HashMap<>();
        tmp.put(Variant.class, v -> ((Variant)v).getRsId());
        tmp.put(VariantEffect.class, e -> ((VariantEffect)e).getSequenceVariant());
        tmp.put(Transcript.class, e -> ((Transcript)e).getTranscriptId());
        tmp.put(Gene.class, e -> ((Gene)e).getGeneId());

        mappers = Collections.unmodifiableMap(tmp);
    }
    
    /**
     * Instantiates a new gene mapping.
     */
    public GeneMapping()
    {
    }

    /**
     * Instantiates a new gene mapping.
     * @param session The session.
     * @param data the data in csv format.
     */
    public GeneMapping(Session session, Path data)
    {
        setSession(session);
        setData(data);
    }
    
    @Override
    public List<Callable<List<T>>> generate() throws Exception
    {
        List<GeneMappingTask<T>> tasks = createTasks();

        List<Callable<List<T>>> ret = new ArrayList<>();
        for(Callable<List<T>> callable : tasks) ret.add(callable);
        
        return ret;
    }

    private List<GeneMappingTask<T>> createTasks() throws FileNotFoundException, IOException
    {
        String[] headers;
        
        try(BufferedReader br = new BufferedReader(new FileReader(data.toString())))
        {
            // Grab the headers.
            headers = br.readLine().split(String.valueOf(format.getDelimiter()));
        }
        
        // The file is opened a second time. withFirstRecordAsHeader skips the header line so it is
        // not turned into a task.
        try(Reader in = new FileReader(data.toString()))
        {
            List<GeneMappingTask<T>> tasks = new ArrayList<>();
            Iterable<CSVRecord> records = 
                    format.withHeader(headers)
                    .withFirstRecordAsHeader()
                    .parse(in);
            int index = 0;
            for(CSVRecord record : records)
            {
                // The index matches the record's position, starting at 0 after the header. Write
                // uses it for progress output.
                tasks.add(new GeneMappingTask<T>(index, session, record));
                index++;
            }
            
            return tasks;
        }
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    @Override
    public Path getData()
    {
        return data;
    }

    /**
     * Sets the data.
     *
     * @param data the new data
     */
    @Override
    public void setData(Path data)
    {
        this.data = data;
    }

    /**
     * Gets the format.
     *
     * @return the format
     */
    public CSVFormat getFormat()
    {
        return format;
    }

    /**
     * Sets the format.
     *
     * @param format the new format
     */
    public void setFormat(CSVFormat format)
    {
        this.format = format;
    }

    /**
     * Gets the session.
     *
     * @return the session
     */
    public Session getSession()
    {
        return session;
    }

    /**
     * Sets the session.
     *
     * @param session the new session
     */
    public void setSession(Session session)
    {
        this.session = session;
    }
    
    @Override
    public <E> void write(Path path, Function<E, String> trans) throws FileNotFoundException, IOException, InterruptedException
    {
        // A plain file name is written to the current directory.
        path.toAbsolutePath().getParent().toFile().mkdirs();
        
        List<GeneMappingTask<T>> tasks = createTasks();
        
        ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        
        List<Future<List<T>>> futures = new ArrayList<>();
        
        for(GeneMappingTask<T> task : tasks)
        {
            // The tasks run on the pool and take turns with the one Session they share.
            futures.add(service.submit(task));
        }
        // The submitted tasks still run; the threads end once they are done.
        service.shutdown();

        try(BufferedWriter writer = Files.newBufferedWriter(path))
        {
            // Write the header.
            writer.write("Variant(rs)");
            writer.write(format.getDelimiter());
            writer.write("Variant Effect(seq)");
            writer.write(format.getDelimiter());
            writer.write("Transcript(id)");
            writer.write(format.getDelimiter());
            writer.write("Gene(geneId)");
            writer.write(format.getDelimiter());
            writer.write("Ortholog Gene(geneId)");
            writer.newLine();
            
            // Results are taken in task order, so output rows follow the order of the input CSV no
            // matter when each task finishes.
            for(int i = 0; i < tasks.size(); i++)
            {                
                GeneMappingTask<T> task = tasks.get(i);
                
                write(writer, trans, futures.get(i), task);
                
                // Progress is printed every 1000 input rows, on index 0, 1000, 2000 and so on.
                if(task.getIndex() % 1000 == 0)
                {
                    System.out.println("Completed " + task.getIndex());
                }
            }
        }
    }

    private <E> void write(BufferedWriter writer, Function<E, String> trans, Future<List<T>> future,
            GeneMappingTask<T> task)
    {
        try
        {
            List<T> items = future.get();
            
            // Variants with no matches add no rows.
            if(items == null || items.isEmpty()) return;
            
            // The items arrive in groups of five: v, e, t, g1, g2. Each group becomes one output
            // line.
            for(int i = 0; i < items.size(); i+=task.getOutputVariableCount())
            {
                for(int j = i; j < i + task.getOutputVariableCount(); j++)
                {
                    @SuppressWarnings("unchecked")
                    E bean = (E) items.get(j);
                    writer.write(trans.apply(bean));
                    // Every field is followed by a delimiter, including the last, so each line
                    // ends with a delimiter. The header line does not.
                    writer.write(format.getDelimiter());
                }
                
                writer.newLine();
            }
        }
        catch (Exception e)
        {
            // A failure in one variant is logged and skipped. Rows from that variant already
            // written stay in the file.
            logger.error("Cannot process task for variant " + task.getRsId(), e);
        }
    }

    /**
     * Creates the default object mapper.
     *
     * @return the function
     */
    public Function<Entity, String> createDefaultObjectMapper()
    {
        // A class that is not in the mappers table gives a NullPointerException.
        return e -> mappers.get(e.getClass()).apply(e);
    }
}
