package com.alsara.core.util;

import unnamed.BuddySession;

/**
 * A login whose name is checked by ChatGroup3.authorize. When the candidate name is taken,
 * send() tries the next one: the first name followed by 1, 2, ... up to the group's retry count.
 */
public abstract class RetryingAuthTask implements AuthCallback {

    protected final BuddySession user;

    /** The candidate login name. */
    protected String name;

    private final String firstName;

    /**
     * Counts the suffixed names tried after the first name.
     */
    private int retries = 0;

    protected RetryingAuthTask(BuddySession user, String name) {
        this.user = user;
        this.name = name;
        this.firstName = name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    protected final boolean canRetry() {
        // A retry count of 0 means the first name is the only one, and send ends the login at
        // once.
        return this.retries < this.user.getServer().getRetryCount();
    }

    /**
     * Checks the next candidate name; when no retry is left the login ends with result 2 (name
     * in use).
     */
    public final void send() {
        if (canRetry()) {
            this.retries++;
            // Built from firstName rather than the current name, so "bob" becomes "bob1" and then
            // "bob2", never "bob12".
            this.name = this.firstName + this.retries;
            this.user.getServer().authorize(this.name, this);
        } else {
            onResult(2, null);
        }
    }

    /**
     * The auth URL's reply is the result code as a number.
     */
    public final int consume(byte[] body) throws Exception {
        // Surrounding whitespace is ignored; a body that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(new String(body, "UTF-8").trim());
    }

    public abstract void onResult(int result, Exception e);
}
