package com.lormebex;

/** Encapsulates the error raised from the shorten call in the {@link Shortener} */
public class Error {

    private String errorMessage;
    private Throwable throwable;
    private String originalUrl, originalBitlink;

    /**
     * Package-private, so errors are only created inside com.lormebex, and callers can only read the
     * message.
     */
    Error(String errorMessage, Throwable throwable, String originalUrl, String originalBitlink) {
        this.errorMessage = errorMessage;
        this.throwable = throwable;
        this.originalUrl = originalUrl;
        this.originalBitlink = originalBitlink;
    }

    /**
     * @return Human readable error that gives more details about the error
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
