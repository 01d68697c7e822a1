/*
 * Tracks idle time for one client connection. When checkTimeout is called periodically with the
 * current time in milliseconds, it drops the session from
 * ConnectionAcceptTask.connectionsBySession once disconnected, or removes and closes it once idle
 * too long.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;

/**
 * 检查一个客户连接是否超时
 */
public final class SessionTimeoutChecker
{
    private ClientSession session;

    private long lastActive;

    public SessionTimeoutChecker(final ClientSession aSession)
    {
        session = aSession;
        lastActive = System.currentTimeMillis();
    }

    public final void checkTimeout(final long aTime)
    {
        if (!session.isConnected()) {
            ConnectionAcceptTask.connectionsBySession.remove(session);
            return;
        }
        // The timeout is in seconds and scaled to ms, measured from construction since lastActive
        // is set only there; for example, 30 closes the session once 30000 ms have passed.
        if (aTime - lastActive >= ServerBootstrap.userConnectionTimeout * 1000) {
            ConnectionAcceptTask.connectionsBySession.remove(session);
            session.closeSession(0);
        }
    }
}
