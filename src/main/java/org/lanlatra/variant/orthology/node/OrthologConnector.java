/*
 * Creates ORTHOLOG relationships between Gene nodes by having the Neo4j server load a CSV of gene
 * pairs in a single Cypher query. connect picks the CSV location, runs the query in a new driver
 * session, and copies the returned rows into a SessionInfo before that session closes.
 */
package org.lanlatra.variant.orthology.node;

import java.util.Collections;
import java.util.Map;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;

public class OrthologConnector
{
    private Driver driver;
    private String remoteOrthologs;

    public OrthologConnector(Driver driver)
    {
        this.driver = driver;        
    }
    
    public SessionInfo connect() throws ConnectException
    {
        try
        {
            String csvUrl = getOrthologs();
            
            // The server reads the CSV itself and commits every 10,000 rows. Each row needs
            // fromGene, toGene and source columns.
            String cypher =
                    "USING PERIODIC COMMIT 10000" + "\n"
                    + "LOAD CSV WITH HEADERS FROM \""+csvUrl+"\" as row" + "\n"
                    + "MATCH (f:Gene), (t:Gene)" + "\n"
                    + "WHERE f.geneId = row.fromGene" + "\n"
                    + "AND t.geneId = row.toGene" + "\n"
                    + "CREATE (f)-[rel:ORTHOLOG {source: row.source}]->(t)" + "\n"
                    + "RETURN rel;";

            Map<String, Object> empty = Collections.emptyMap();
            
            try(Session session = driver.session())
            {
                // The result is read here, inside the try block, before the session closes.
                return new SessionInfo(session.run(cypher, empty)); 
            }
        }
        catch(Exception e)
        {
            // Any failure in the lookup, the session or the query reaches the caller as a
            // ConnectException.
            throw new ConnectException(e);
        }
    }
    
    /**
     * Gets the orthologs.
     *
     * @return the orthologs
     */
    private String getOrthologs()
    {
        // An ORTHOLOG_CSV environment variable overrides both the setRemoteOrthologs value and the
        // built-in default.
        String url = remoteOrthologs != null ?
                remoteOrthologs
                : "https://downloads.example/"
                        + "data/mapping.csv";
        
        url = System.getenv().getOrDefault("ORTHOLOG_CSV", url);
        
        return url;
    }
    
    /**
     * Gets the remote orthologs in the cloud.
     *
     * @return the remote orthologs
     */
    public String getRemoteOrthologs()
    {
        return remoteOrthologs;
    }
    
    /**
     * Sets the remote orthologs.
     *
     * @param remoteOrthologs the new remote orthologs
     */
    public void setRemoteOrthologs(String remoteOrthologs)
    {
        this.remoteOrthologs = remoteOrthologs;
    }
}
