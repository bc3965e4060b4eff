package com.talsatro.minecraft;

/** A failed Crossid call; {@link #status()} is the HTTP status, 0 when no answer came. */
public final class CrossidException extends RuntimeException {

    /**
     * CrossidPlugin treats 401 as a rejected API key.
     */
    private final int status;

    CrossidException(String message, int status) {
        super(message);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
