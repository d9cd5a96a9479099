package org.lanlatra.io.connector;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.lanlatra.domain.EQTL;
import org.lanlatra.io.reader.StreamUtil;

/**
 * Sets the rs id of a GTEx eQTL from the GTEx lookup table, and its sample name from the GTEx sample
 * attributes. The lookup table goes into an H2 database on disk that is removed on close.
 *
 * @param <T> the type taken, an EQTL
 * @param <R> the type given, the same EQTL
 */
public class EQTLFunction<T, R> implements Function<T, R>, AutoCloseable {

    private final Path mapping;
    private final Path attributes;
    private final Map<String, String> samples = new HashMap<>();
    /**
     * dir, conn and lookup stay null until create() runs.
     */
    private Path dir;
    private Connection conn;
    private PreparedStatement lookup;

    /**
     * @param mapping the lookup table: variant_id and rs_id... columns
     * @param attributes the sample attributes: an SMTSD column
     */
    public EQTLFunction(Path mapping, Path attributes) {
        this.mapping = mapping;
        this.attributes = attributes;
    }

    /**
     * Builds the lookup database and reads the sample names.
     *
     * @throws IOException if a file cannot be read
     * @throws SQLException if the database cannot be written
     */
    public void create() throws IOException, SQLException {
        dir = Files.createTempDirectory("eqtl-lookup");
        // A file database keeps the table on disk. close() removes the directory.
        conn = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve("lookup").toAbsolutePath());
        // VARIANT_ID is the key, so MERGE keeps one row per id: the last rs id read for it.
        conn.createStatement().execute("CREATE TABLE LOOKUP(VARIANT_ID VARCHAR PRIMARY KEY, RS_ID VARCHAR)");
        Iterator<String> lines = StreamUtil.createStream(mapping, false);
        // The first line must be the header; an empty file fails here.
        List<String> header = Arrays.asList(lines.next().split("\t"));
        int variant = header.indexOf("variant_id");
        // Takes the first column whose name starts with "rs_id". With none, indexOf(null) gives
        // -1.
        int rs = header.indexOf(header.stream().filter(c -> c.startsWith("rs_id")).findFirst().orElse(null));
        if (variant < 0 || rs < 0) throw new IOException("No variant_id or rs_id column in " + mapping);
        try (PreparedStatement insert = conn.prepareStatement("MERGE INTO LOOKUP VALUES (?, ?)")) {
            int n = 0;
            while (lines.hasNext()) {
                // Every row must reach both columns, or the index throws.
                String[] fields = lines.next().split("\t");
                insert.setString(1, fields[variant]);
                insert.setString(2, fields[rs]);
                insert.addBatch();
                // Sends a batch every 10000 rows; the call after the loop sends the rest, which
                // may be none.
                if (++n % 10_000 == 0) insert.executeBatch();
            }
            insert.executeBatch();
        }
        // This one statement is reused by every apply() call.
        lookup = conn.prepareStatement("SELECT RS_ID FROM LOOKUP WHERE VARIANT_ID = ?");

        lines = StreamUtil.createStream(attributes, false);
        int smtsd = Arrays.asList(lines.next().split("\t")).indexOf("SMTSD");
        if (smtsd < 0) throw new IOException("No SMTSD column in " + attributes);
        while (lines.hasNext()) {
            String[] fields = lines.next().split("\t");
            // Rows too short for SMTSD are skipped. Keys fold each run of non-alphanumerics to
            // "_", e.g. "Brain - Cortex" gives "Brain_Cortex".
            if (fields.length > smtsd) samples.put(sampleKey(fields[smtsd]), fields[smtsd]);
        }
    }

    private static String sampleKey(String name) {
        return name.replaceAll("[^A-Za-z0-9]+", "_");
    }

    /**
     * Sets the rs id of the eQTL's variant id, and the sample name of its tissue.
     */
    @SuppressWarnings("unchecked")
    @Override
    public R apply(T item) {
        EQTL eqtl = (EQTL) item;
        try {
            lookup.setString(1, eqtl.getVariantId());
            try (ResultSet rs = lookup.executeQuery()) {
                // Without a match, the rs id is left as it was.
                if (rs.next()) eqtl.setRsId(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot look up " + eqtl.getVariantId(), e);
        }
        // The tissue must be set. An unknown one keeps its own spelling.
        String sample = samples.get(sampleKey(eqtl.getTissue()));
        if (sample != null) eqtl.setTissue(sample);
        return (R) eqtl;
    }

    /**
     * Closes and removes the lookup database.
     */
    @Override
    public void close() throws SQLException {
        // Both steps tolerate a create() that never ran or stopped midway. The database is closed
        // before its directory is removed.
        if (conn != null) conn.close();
        if (dir != null) {
            try {
                FileUtils.deleteDirectory(dir.toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
