package org.lanlatra.variant.orthology.tasks;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.csv.CSVRecord;
import org.neo4j.ogm.model.Result;
import org.neo4j.ogm.session.Session;

/**
 * A lookup and mapping task to find all genes associated with a variant.
 * 
 * @param <T>
 *            the type that is being used for this task.
 */
class GeneMappingTask<T> implements Callable<List<T>>
{
    /** The session to the graph db. */
    private Session session;
    
    /** The rs id of the variant to look up. */
    private String rsId;

    /** The svars. */
    private String[] svars = new String[] {"v", "e", "t", "g1", "g2"};

    /** The query. */
    private String query =
            "MATCH (v:Variant {rsId: $rs})"
            + "-[e:VARIANT_EFFECT]-(t:Transcript)"
            + "-[]-(g1:Gene)-[]-(g2:Gene) RETURN v,e,t,g1,g2;";

    /** The index. */
    private int index;

    /**
     * Instantiates a new gene mapping task.
     *
     * @param index the index in the list
     * @param session the session.
     * @param record the csv record to use.
     * 
     */
    public GeneMappingTask(int index, Session session, CSVRecord record)
    {
        // The rs id is read from an "rs" column first, then from "rsId". If neither exists, the id
        // is null.
        this(index, session, getRs(record));
    }
    
    private static String getRs(CSVRecord record)
    {
        if(record.isMapped("rs")) return record.get("rs");
        if(record.isMapped("rsId")) return record.get("rsId");

        return null;
    }
    /**
     * Instantiates a new gene mapping task.
     *
     * @param index the index in the list
     * @param session the session.
     * @param rsId the rs id.
     * 
     */
    public GeneMappingTask(int index, Session session, String rsId)
    {
        this.index = index;
        this.session = session;
        this.rsId = rsId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> call() throws Exception
    {
        // The id is passed as the $rs parameter rather than joined into the query text. A session
        // is not thread safe, so the tasks that share one query it in turn.
        Result res;
        synchronized(session)
        {
            res = session.query(query, ImmutableMap.of("rs", rsId), true);
        }
        Iterator<Map<String, Object>> it = res.iterator();
        
        // A variant with no matches gives an empty list, which write skips.
        if(!it.hasNext()) return Collections.emptyList();
        
        Collection<String> vars = Arrays.asList(svars);
        List<T> ret = new ArrayList<>();

        while(it.hasNext())
        {
            Map<String, Object> next = it.next();
            
            // Rows that contain none of the expected columns are skipped entirely.
            if(Collections.disjoint(next.keySet(), vars)) continue;

            for(String var : vars)
            {
                // A row with only some of the columns gives null here, and the getClass call then
                // throws.
                Object valueOrArray = next.get(var);
                
                T val = null;
                
                // For an array value, only its first element is kept.
                if(valueOrArray.getClass().isArray())
                {
                    val = (T) Array.get(valueOrArray, 0);
                }
                else
                {
                    val = (T) valueOrArray;
                }
                
                // Values are added in svars order, so the output is a flat list in groups of five
                // that write splits again.
                ret.add(val);
            }
        }
        
        return ret;
    }

    /**
     * Get the number of variables being output by the query.
     *
     * @return the output variable count
     */
    int getOutputVariableCount()
    {
        // Write depends on this number to split the flat result list into rows.
        return svars.length;
    }
    
    /**
     * Gets the rs id.
     *
     * @return the rsId
     */
    public String getRsId()
    {
        return rsId;
    }
    
    /**
     * Gets the index.
     *
     * @return the index
     */
    public int getIndex()
    {
        return index;
    }
}
