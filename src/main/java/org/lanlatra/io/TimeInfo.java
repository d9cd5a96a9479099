package org.lanlatra.io;

/**
 * The count and elapsed time of one timed piece of work, e.g. one chunk.
 */
public class TimeInfo implements AutoCloseable {

    private final long started = System.currentTimeMillis();
    /**
     * -1 marks a clock that is still running.
     */
    private long stopped = -1;
    private int count;

    /**
     * @param count the number of items of this piece of work
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Counts one more item.
     */
    public void increment() {
        count++;
    }

    /**
     * @return the number of items
     */
    public int getCount() {
        return count;
    }

    /**
     * @return the milliseconds from creation until close, or until now while open
     */
    public long getTime() {
        // Before close, this is the time so far.
        return (stopped < 0 ? System.currentTimeMillis() : stopped) - started;
    }

    /**
     * Stops the clock.
     */
    @Override
    public void close() {
        // A second close keeps the first stop time.
        if (stopped < 0) stopped = System.currentTimeMillis();
    }
}
