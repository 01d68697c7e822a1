package unnamed;

/**
 * One super-admin API session: the SID, the super-admin user id and the time of the last request.
 */
public final class SessionInfo {
    private String name;
    private String tag;
    /**
     * The time is 0 until touch is first called.
     */
    private long lastActivity;

    public final void touch() {
        // Only touch sets this; setName and setTag leave it alone.
        this.lastActivity = System.currentTimeMillis();
    }

    public final long getLastActivity() {
        return this.lastActivity;
    }

    /** @return the SID. */
    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /** @return the super-admin user id. */
    public final String getTag() {
        return this.tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }
}
