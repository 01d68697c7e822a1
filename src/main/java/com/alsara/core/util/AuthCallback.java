package com.alsara.core.util;

/**
 * Receives the outcome of an auth URL request.
 */
public interface AuthCallback {

    /**
     * Turns the body of the auth URL's reply into a result code.
     */
    int consume(byte[] body) throws Exception;

    /**
     * Called when the request is done, on success with e == null.
     */
    void onResult(int result, Exception e);
}
