package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The super-admin API sessions, keyed by SID.
 */
public final class ItemRegistry {
    private final Map sessions = new ConcurrentHashMap();

    public final SessionInfo findSession(String sid) {
        return (SessionInfo) this.sessions.get(sid);
    }

    /**
     * The session of a super-admin user id, compared ignoring case, or null.
     */
    public final SessionInfo findSessionByUser(String userId) {
        // A linear scan. With several sessions for one user, whichever the map yields first is
        // returned. A null userId throws.
        for (Iterator it = this.sessions.values().iterator(); it.hasNext();) {
            SessionInfo info = (SessionInfo) it.next();
            if (userId.equalsIgnoreCase(info.getTag())) {
                return info;
            }
        }
        return null;
    }

    public final void addSession(String sid, SessionInfo info) {
        this.sessions.put(sid, info);
    }

    public final void removeSession(String sid) {
        this.sessions.remove(sid);
    }

    public final SessionInfo[] values() {
        // A new array, so later adds and removes do not change it.
        return (SessionInfo[]) this.sessions.values().toArray(new SessionInfo[0]);
    }
}
