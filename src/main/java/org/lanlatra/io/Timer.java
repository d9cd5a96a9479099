package org.lanlatra.io;

import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts processed items and prints the progress once every timed chunk.
 */
public class Timer {

    private final long started = System.currentTimeMillis();
    /**
     * Atomic, so time() may be called from several threads at once.
     */
    private final AtomicLong count = new AtomicLong();
    private final PrintStream out;
    private int timedChunkSize = 10_000;

    /**
     * A timer that prints to System.out.
     */
    public Timer() {
        this(System.out);
    }

    /**
     * @param out where the progress is printed
     */
    public Timer(PrintStream out) {
        this.out = out;
    }

    /**
     * @param timedChunkSize the number of items between two progress lines
     */
    public void setTimedChunkSize(int timedChunkSize) {
        // At least 1, so the modulo in time() never divides by zero.
        this.timedChunkSize = Math.max(1, timedChunkSize);
    }

    /**
     * Counts one item.
     */
    public void time() {
        long n = count.incrementAndGet();
        // With the default of 10_000, lines are printed at items 10000, 20000, and so on.
        if (n % timedChunkSize == 0) out.println("Processed " + n + " in " + getFormattedTime());
    }

    /**
     * Counts the items of a finished piece of work and prints the progress.
     *
     * @param info the piece of work
     */
    public void time(TimeInfo info) {
        // Prints on every call, whatever the chunk size.
        long n = count.addAndGet(info.getCount());
        out.println("Processed " + info.getCount() + " in " + info.getTime() + "ms, " + n + " in "
                + getFormattedTime());
    }

    /**
     * @return the time since this timer was created, as h:mm:ss.SSS
     */
    public String getFormattedTime() {
        Duration d = Duration.ofMillis(System.currentTimeMillis() - started);
        // Hours are not wrapped: 3723004 ms gives "1:02:03.004".
        return String.format("%d:%02d:%02d.%03d", d.toHours(), d.toMinutesPart(), d.toSecondsPart(),
                d.toMillisPart());
    }
}
