package com.telmebex.streamer.error;

/**
 * Checked exception of the streamer
 */
public class StreamException extends Exception {

    /**
     * Fixed serial version so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 374598786949032267L;

    /**
     * Creates a new instance of StreamException.
     */
    public StreamException() {
    }

    /**
     * Creates a new instance of StreamException.
     * 
     * @param msg Message to output
     */
    public StreamException(String msg) {
        super(msg);
    }

    /**
     * Creates a new instance of StreamException.
     * 
     * @param msg Message to output
     * @param throwable Causal Throwable
     */
    public StreamException(String msg, Throwable throwable) {
        // Keeps the cause so callers can reach the underlying failure through getCause().
        super(msg, throwable);
    }

    /**
     * Creates a new instance of StreamException.
     * 
     * @param throwable Causal Throwable
     */
    public StreamException(Throwable throwable) {
        super(throwable);
    }
}
