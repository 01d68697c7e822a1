package com.alsara.core.util;

import unnamed.BuddySession;

/**
 * A callback of an auth URL check made for a logged-in session.
 */
public abstract class AuthResponseHandler implements AuthCallback {

    protected final BuddySession session;

    protected AuthResponseHandler(BuddySession session, String tag) {
        this.session = session;
    }

    /**
     * The auth URL's reply is the result code as a number.
     */
    public final int consume(byte[] body) throws Exception {
        // Surrounding whitespace is ignored, so "1\n" gives 1; a body that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(new String(body, "UTF-8").trim());
    }

    public abstract void onResult(int result, Exception e);
}
