/*
 * Holds in memory the column keys and records of one or more Neo4j query results, appending each
 * result passed to add. It counts as empty when no records were collected.
 */
package org.lanlatra.variant.orthology.node;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.driver.Record;
import org.neo4j.driver.Result;

public class SessionInfo
{
    private List<String> keys = new ArrayList<>();
    private List<Record> records = new ArrayList<>();
    
    public SessionInfo()
    {
    }
    
    public SessionInfo(Result result)
    {
        add(result);
    }
    
    public void add(Result result)
    {
        keys.addAll(result.keys());
        records.addAll(result.list());
    }

    public boolean isEmpty()
    {
        return records.isEmpty();
    }
}
