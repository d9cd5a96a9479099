package org.lanlatra.io.reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.lanlatra.domain.Entity;
import org.lanlatra.io.connector.Connector;

/**
 * Reads the items of a tab-separated file, as one stream or chunk by chunk.
 *
 * @param <T> the item type
 */
public abstract class StreamReader<T> {

    /** The request. */
    protected final ReaderRequest request;
    private final boolean header;
    private int chunkSize = 1000;
    /**
     * The iterator is made once, and stream, wind and isEmpty share it. Each continues from where
     * the last stopped, in a single pass over the file.
     */
    private Iterator<T> items;

    /**
     * @param request what to read
     * @param header true when the first line is a header
     */
    protected StreamReader(ReaderRequest request, boolean header) {
        this.request = request;
        this.header = header;
    }

    /**
     * Reads the header line.
     *
     * @param columns the column names
     * @throws ReaderException if a column is missing
     */
    protected void readHeader(List<String> columns) throws ReaderException {
    }

    /**
     * Finds a header column.
     *
     * @param columns the column names
     * @param name the name of the column to find
     * @return its index
     * @throws ReaderException if there is no such column
     */
    protected int column(List<String> columns, String name) throws ReaderException {
        int index = columns.indexOf(name);
        if (index < 0) throw new ReaderException("No column '" + name + "' in " + request.getPath());
        return index;
    }

    /**
     * Reads one line.
     *
     * @param fields the tab-separated fields
     * @return the item, or null when the line gives none
     */
    protected abstract T parse(String[] fields);

    /**
     * @return all the items not yet read, lazily
     * @throws ReaderException if the file cannot be opened
     */
    public Stream<T> stream() throws ReaderException {
        // A second call continues the same items rather than starting again.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(items(), Spliterator.ORDERED), false);
    }

    /**
     * @return the next chunk of items
     * @throws ReaderException if the file cannot be opened
     */
    public List<T> wind() throws ReaderException {
        Iterator<T> it = items();
        List<T> chunk = new ArrayList<>();
        while (chunk.size() < chunkSize && it.hasNext()) chunk.add(it.next());
        return chunk;
    }

    /**
     * @return true when all the items have been read
     */
    public boolean isEmpty() {
        try {
            // This may open the file, and it parses ahead until a line gives an item.
            return !items().hasNext();
        } catch (ReaderException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param chunkSize the number of items per chunk
     */
    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * @return the connector that turns an item into the entities to save: by default the item itself
     */
    public Connector<T, Entity> getDefaultConnector() {
        // An item that is not an Entity throws ClassCastException.
        return (item, session) -> Stream.of((Entity) item);
    }

    private Iterator<T> items() throws ReaderException {
        if (items != null) return items;
        Iterator<String> lines;
        try {
            // Lines starting with '#' are dropped.
            lines = StreamUtil.createStream(request.getPath(), false);
        } catch (IOException e) {
            throw new ReaderException(e);
        }
        // The -1 limit keeps trailing empty fields, so indices match the header. An empty file
        // never calls readHeader.
        if (header && lines.hasNext()) readHeader(List.of(lines.next().split("\t", -1)));
        items = new Iterator<T>() {
            private T next;

            @Override
            public boolean hasNext() {
                while (next == null && lines.hasNext()) next = parse(lines.next().split("\t", -1));
                return next != null;
            }

            @Override
            public T next() {
                if (!hasNext()) throw new NoSuchElementException();
                T item = next;
                next = null;
                return item;
            }
        };
        return items;
    }
}
