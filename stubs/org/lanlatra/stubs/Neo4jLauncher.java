/*
 * Stand-in for the Neo4j server that the program imports into: it starts the real Neo4j 4.4
 * community database (org.neo4j:neo4j from Maven Central) in-process, with a Bolt connector on
 * localhost, no encryption and no authentication. Not part of the program.
 */
package org.lanlatra.stubs;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

/**
 * Starts Neo4j: {@code Neo4jLauncher [port] [data dir]}, by default 7687 and target/neo4j.
 */
public class Neo4jLauncher {

    /**
     * Starts the database.
     *
     * @param port the Bolt port on localhost
     * @param dir the data directory
     * @return the running database; shut it down when done
     */
    public static DatabaseManagementService start(int port, Path dir) {
        // Authentication is off, so any user and password get in, unlike a default Neo4j server,
        // which checks them.
        return new DatabaseManagementServiceBuilder(dir.toAbsolutePath())
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("localhost", port))
                .setConfig(BoltConnector.encryption_level, BoltConnector.EncryptionLevel.DISABLED)
                .setConfig(GraphDatabaseSettings.auth_enabled, false)
                .setConfig(GraphDatabaseSettings.preallocate_logical_logs, false)
                .setConfig(GraphDatabaseSettings.pagecache_memory, "32m")
                .build();
    }

    /**
     * @param args the port and the data directory
     * @throws InterruptedException when stopped
     */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7687;
        Path dir = Paths.get(args.length > 1 ? args[1] : "target/neo4j");
        DatabaseManagementService dbms = start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(dbms::shutdown));
        System.out.println("Neo4j is listening on bolt://localhost:" + port + " (data in " + dir + ")");
        Thread.currentThread().join();
    }
}
