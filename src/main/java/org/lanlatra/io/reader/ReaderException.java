package org.lanlatra.io.reader;

/**
 * A file cannot be read.
 */
public class ReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public ReaderException(String message) {
        super(message);
    }

    /**
     * @param cause the cause
     */
    public ReaderException(Throwable cause) {
        // This wraps the IOException from opening a file.
        super(cause);
    }
}
