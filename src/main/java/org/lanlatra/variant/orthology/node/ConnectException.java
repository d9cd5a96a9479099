package org.lanlatra.variant.orthology.node;

/**
 * The graph cannot be connected.
 */
public class ConnectException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the cause
     */
    public ConnectException(Throwable cause) {
        // The message becomes the cause's toString(), or null when the cause is null.
        super(cause);
    }
}
