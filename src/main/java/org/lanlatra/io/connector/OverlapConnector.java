package org.lanlatra.io.connector;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lanlatra.domain.GeneticEntity;
import org.lanlatra.domain.Overlap;
import org.lanlatra.domain.Peak;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;
import org.neo4j.ogm.session.Session;

/**
 * Location databases (H2, one per chromosome: &lt;location&gt;/&lt;name&gt;_&lt;chr&gt;.mv.db) of the
 * items of the added files, and a connector that links an entity to each stored item whose span
 * overlaps it.
 *
 * @param <T> the type of the entities linked
 * @param <R> the type of the links
 */
public class OverlapConnector<T, R> implements Connector<T, R>, AutoCloseable {

    /**
     * H2 adds this suffix to the database name in the URL. open() strips it, so
     * location/Gene_1.mv.db is opened as jdbc:h2:file:<absolute location>/Gene_1.
     */
    private static final String DB = ".mv.db";

    /** The name of the databases; null for every database in the location. */
    private final String name;
    private Path location;
    private final List<Path> files = new ArrayList<>();
    private String peakFeatureFilter;
    /** The class of the items stored; null for all. */
    protected Class<?> type;
    /** The most items stored; null for all. */
    protected Long limit;
    /**
     * This is the number of items stored by create, across all files and chromosomes. The limit is
     * checked against it.
     */
    private long size;
    /**
     * Keyed by chromosome. In create mode the list holds one new database; in lookup mode it holds
     * every matching database found.
     */
    private final Map<String, List<Connection>> connections = new HashMap<>();

    /**
     * @param name the name of the databases
     */
    public OverlapConnector(String name) {
        this.name = name;
    }

    /**
     * @param location the directory of the databases
     */
    public void setLocation(Path location) {
        this.location = location;
    }

    /**
     * @param file a file whose items are stored by {@link #create(String, PrintStream)}
     */
    public void add(Path file) {
        files.add(file);
    }

    /**
     * Adds every supported file under a directory.
     *
     * @param dir the directory
     * @throws IOException if the directory cannot be walked
     */
    public void addAll(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            // The paths are sorted so that files are stored in a fixed order, which also decides
            // which items are kept when the limit is reached.
            paths.filter(Files::isRegularFile).sorted()
                    .filter(p -> ReaderFactory.isSupported(new ReaderRequest(p.getFileName().toString())))
                    .forEach(files::add);
        }
    }

    /**
     * @param peakFeatureFilter the regular expression that a peak's feature must match, or null
     */
    public void setPeakFeatureFilter(String peakFeatureFilter) {
        this.peakFeatureFilter = peakFeatureFilter;
    }

    /**
     * @param peak the peak
     * @param regex the regular expression that the peak's feature must match, or null
     * @return true when the peak passes the filter
     */
    public static boolean filter(Peak peak, String regex) {
        return regex == null || (peak.getFeature() != null && peak.getFeature().matches(regex));
    }

    /**
     * Builds the databases anew from the added files.
     *
     * @param idPrefix the prefix of the ids to store, or null for all
     * @param out where the progress is printed
     * @throws IOException if a database cannot be removed
     * @throws ReaderException if a file cannot be read
     * @throws SQLException if a database cannot be written
     */
    public void create(String idPrefix, PrintStream out) throws IOException, ReaderException, SQLException {
        Files.createDirectories(location);
        // The databases are closed before deletion so that no open connection still holds a file
        // that is about to be removed.
        close();
        try (Stream<Path> old = Files.list(location)) {
            // With no chromosome given, every database of this name is removed, so no chromosome
            // from an earlier build is left behind.
            for (Path db : old.filter(p -> isDatabase(p, null)).collect(Collectors.toList())) Files.delete(db);
        }
        Map<String, PreparedStatement> inserts = new HashMap<>();
        try {
            for (Path file : files) {
                out.println("Storing locations of " + file);
                // The connector's name goes in as the species, so it picks the reader only when it
                // is a reader name; otherwise the file extension does.
                StreamReader<Object> reader = ReaderFactory.getReader(new ReaderRequest(name, file));
                // The stream is read lazily, as an Iterable, so that the loop can break out of a
                // large file.
                for (Object item : (Iterable<Object>) reader.stream()::iterator) {
                    // The limit counts stored items only. Once it is reached, every later file
                    // also stops at its first item.
                    if (limit != null && size >= limit) break;
                    // A null type lets every GeneticEntity through.
                    if (!(item instanceof GeneticEntity) || (type != null && !type.isInstance(item))) continue;
                    GeneticEntity entity = (GeneticEntity) item;
                    if (idPrefix != null && !entity.getIdentifier().startsWith(idPrefix)) continue;
                    if (entity instanceof Peak && !filter((Peak) entity, peakFeatureFilter)) continue;
                    // Each chromosome gets one prepared insert, made on its first item;
                    // connections(chr, true) also creates the table.
                    PreparedStatement insert = inserts.get(entity.getChr());
                    if (insert == null) {
                        insert = connections(entity.getChr(), true).get(0).prepareStatement("INSERT INTO ITEMS VALUES (?, ?, ?, ?)");
                        inserts.put(entity.getChr(), insert);
                    }
                    insert.setString(1, entity.getIdentifier());
                    insert.setString(2, entity.getClass().getSimpleName());
                    insert.setLong(3, entity.getStart());
                    insert.setLong(4, entity.getEnd());
                    insert.addBatch();
                    // The counter is shared by all chromosomes. At the 10,000th item only that
                    // item's chromosome is flushed; the other batches keep growing until the final
                    // flush.
                    if (++size % 10_000 == 0) insert.executeBatch();
                }
            }
            // This flushes what is left in every chromosome's batch.
            for (PreparedStatement insert : inserts.values()) insert.executeBatch();
        } finally {
            // The map is cleared so that a later stream() opens the files in lookup mode instead
            // of reusing the create-mode connections.
            close();
        }
        // inserts.size() is the number of chromosome databases written.
        out.println("Stored " + size + " locations in " + inserts.size() + " databases in " + location);
    }

    /**
     * @return the number of items stored by {@link #create(String, PrintStream)}
     */
    public long size() {
        return size;
    }

    /**
     * Links the entity to each stored item whose span overlaps it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized Stream<R> stream(T item, Session session) {
        // An item with no chromosome cannot be placed, so it has no overlaps.
        if (!(item instanceof GeneticEntity) || ((GeneticEntity) item).getChr() == null) return Stream.empty();
        GeneticEntity entity = (GeneticEntity) item;
        List<R> links = new ArrayList<>();
        try {
            // Spans are closed: an entity at 100-200 overlaps a stored 200-300, since touching
            // ends count, but not a stored 201-300. The index covers STARTPOS only.
            for (Connection conn : connections(entity.getChr(), false)) try (PreparedStatement query = conn
                    .prepareStatement("SELECT ID, KIND FROM ITEMS WHERE STARTPOS <= ? AND ENDPOS >= ?")) {
                query.setLong(1, entity.getEnd());
                query.setLong(2, entity.getStart());
                ResultSet rs = query.executeQuery();
                while (rs.next()) {
                    // The entity itself is skipped by identifier, in every database.
                    if (rs.getString(1).equals(entity.getIdentifier())) continue;
                    // KIND holds the simple class name stored by create. The class must be in
                    // GeneticEntity's package and have a no-argument constructor, or the lookup
                    // fails with IllegalStateException.
                    GeneticEntity to = (GeneticEntity) Class.forName(
                            GeneticEntity.class.getPackageName() + "." + rs.getString(2))
                            .getDeclaredConstructor().newInstance();
                    // The linked item carries only its identifier.
                    to.setIdentifier(rs.getString(1));
                    links.add((R) new Overlap(entity, to));
                }
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot look up overlaps in " + location, e);
        }
        // Links are collected first, so the returned stream needs no open connection.
        return links.stream();
    }

    /**
     * Opens the databases of a chromosome: a new one to create, or those found to look up (of any
     * name in the location if this connector has none).
     */
    private List<Connection> connections(String chr, boolean create) throws SQLException {
        List<Connection> conns = connections.get(chr);
        // The list is reused once opened, so databases added later for this chromosome are seen
        // only after close().
        if (conns != null) return conns;
        conns = new ArrayList<>();
        connections.put(chr, conns);
        if (create) {
            Connection conn = open(location.resolve(name + "_" + chr + DB));
            conns.add(conn);
            try (Statement st = conn.createStatement()) {
                // There is no IF NOT EXISTS here; create deletes the old file first, so the table
                // is always new.
                st.execute("CREATE TABLE ITEMS(ID VARCHAR, KIND VARCHAR, STARTPOS BIGINT, ENDPOS BIGINT)");
                st.execute("CREATE INDEX ITEMS_START ON ITEMS(STARTPOS)");
            }
        } else if (Files.isDirectory(location)) {
            try (Stream<Path> dbs = Files.list(location)) {
                // The databases are sorted for a fixed order of lookup, and so of links.
                for (Path db : dbs.filter(p -> isDatabase(p, chr)).sorted().collect(Collectors.toList()))
                    conns.add(open(db));
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return conns;
    }

    /**
     * chr null matches any chromosome of this name. A name matches exactly <name>_<chr>. No name
     * matches any <x>_<chr>: for chromosome 1 that takes Gene_1 but not Gene_11.
     */
    private boolean isDatabase(Path p, String chr) {
        String file = p.getFileName().toString();
        if (!file.endsWith(DB)) return false;
        String base = file.substring(0, file.length() - DB.length());
        if (chr == null) return base.startsWith(name + "_");
        return name == null ? base.endsWith("_" + chr) : base.equals(name + "_" + chr);
    }

    private static Connection open(Path db) throws SQLException {
        // The path is made absolute so the URL does not depend on the working directory.
        String file = db.toAbsolutePath().toString();
        return DriverManager.getConnection("jdbc:h2:file:" + file.substring(0, file.length() - DB.length()));
    }

    /**
     * Closes the databases.
     */
    @Override
    public synchronized void close() throws SQLException {
        for (List<Connection> conns : connections.values()) for (Connection conn : conns) conn.close();
        // After clearing, the next use opens its databases again.
        connections.clear();
    }
}
