package org.lanlatra.io.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

/**
 * Reads the lines of plain or gzip (.gz) files; a path that starts with http:/ or ftp:/ is read
 * from that URL.
 */
public class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Opens a lazy iterator over the lines of a file; the file is closed after its last line.
     *
     * @param path the file or URL
     * @param comments true to keep the lines that start with '#'
     * @return the lines
     * @throws IOException if the file cannot be opened
     */
    public static Iterator<String> createStream(Path path, boolean comments) throws IOException {
        String name = path.toString();
        InputStream in = name.startsWith("http:/") || name.startsWith("ftp:/")
                ? new URL(name.replaceFirst(":/+", "://")).openStream()
                : Files.newInputStream(path);
        // Gzip is chosen by file name, ignoring case.
        if (name.toLowerCase().endsWith(".gz")) in = new GZIPInputStream(in);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        return new Iterator<String>() {
            // The first line is read as the file is opened, so that hasNext is known.
            private String next = read();

            private String read() {
                try {
                    String line;
                    do {
                        line = reader.readLine();
                    } while (line != null && !comments && line.startsWith("#"));
                    // The file is closed only once its end has been reached.
                    if (line == null) reader.close();
                    return line;
                } catch (IOException e) {
                    // A read error in the middle of the file surfaces as an unchecked exception.
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public String next() {
                if (next == null) throw new NoSuchElementException();
                String line = next;
                next = read();
                return line;
            }
        };
    }
}
