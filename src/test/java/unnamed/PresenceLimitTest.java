package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import com.alsara.jchat.ServerBootstrap;

/**
 * The ping, idle and Init timeouts, the connection limits (max-connection, per IP, of licence mode
 * 1), each refused with Close code 4, and the session age limit of licence mode 0. The periods are shortened in the tests only.
 */
public class PresenceLimitTest {

    @Test
    public void timeoutsCloseSilentClients() throws Exception {
        // The static timeouts are saved here and restored right after the task runs.
        int ping = ServerBootstrap.userTimeout;
        int idle = ServerBootstrap.userIdleTimeout;
        int init = ServerBootstrap.userConnectionTimeout;
        try (TestClient silent = ServerFixture.login("pl_sid", ""); TestClient b = ServerFixture.login("pl_ben", "");
                TestClient noInit = ServerFixture.connect()) {
            b.ask("<Enter room=\"1\"/>", "Enter");
            // After 1.2 s every session is older than the one-second timeouts. Only b pings again,
            // 100 ms before the check.
            Thread.sleep(1200);
            b.send("<Ping/>");
            Thread.sleep(100);
            // the user monitor's task, with timeouts of one second
            MonitorUserTask task = new MonitorUserTask(new ObjenesisStd().newInstance(UserPingMonitor.class));
            try {
                ServerBootstrap.userTimeout = 1;
                ServerBootstrap.userIdleTimeout = 1;
                ServerBootstrap.userConnectionTimeout = 1;
                task.run();
            } finally {
                ServerBootstrap.userTimeout = ping;
                ServerBootstrap.userIdleTimeout = idle;
                ServerBootstrap.userConnectionTimeout = init;
            }
            // No ping for over a second closes the logged-in client.
            assertTrue("no ping", silent.waitClosed(2000));
            // A connection that never sent Init is closed too.
            assertTrue("no Init", noInit.waitClosed(2000));
            // The recent ping keeps b connected, but b has been idle over a second.
            assertFalse("pinged", b.waitClosed(300));
            try (TestClient c = ServerFixture.login("pl_cid", "")) {
                String status = null;
                // The Enter reply lists the room's users, so b's status can be read from it.
                for (Object u : c.ask("<Enter room=\"1\"/>", "Enter").getChildren()) {
                    if ("pl_ben".equals(attr((XmlNode) u, "name"))) {
                        status = attr((XmlNode) u, "status");
                    }
                }
                // Status 1 marks b as idle.
                assertEquals("idle", "1", status);
            }
        }
    }

    @Test
    public void connectionLimits() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        int max = ServerBootstrap.maxConnection;
        int perIp = ServerBootstrap.maxConnectionsPerIp;
        int groupPerIp = group.getMaxConnectionsPerIp();
        try (TestClient a = ServerFixture.login("pl_lim", "")) {
            try {
                // The limit equals the current count, so the next connection is one over.
                ServerBootstrap.maxConnection = BuddySession.count();
                try (TestClient c = ServerFixture.connect()) {
                    // Refused at the connection itself, before any Init, with Close code 4.
                    assertEquals("max-connection", "4", attr(c.expect("Close"), "code"));
                    assertTrue(c.waitClosed(2000));
                }
            } finally {
                ServerBootstrap.maxConnection = max;
            }
            // every session of the tests comes from 127.0.0.1: at the connection, then at Init
            try {
                ServerBootstrap.maxConnectionsPerIp = BuddySession.count();
                try (TestClient c = ServerFixture.connect()) {
                    assertEquals("per IP", "4", attr(c.expect("Close"), "code"));
                    assertTrue(c.waitClosed(2000));
                }
                // The server-wide limit is reset first, so only the group's limit can refuse the
                // next client.
                ServerBootstrap.maxConnectionsPerIp = perIp;
                group.setMaxConnectionsPerIp(group.getOnlineUserCount());
                try (TestClient c = ServerFixture.connect()) {
                    // The group's limit is checked at Init, so Close answers the Init.
                    assertEquals("group's per IP", "4", attr(c.ask(ChatSessionTest.INIT, "Close"), "code"));
                }
            } finally {
                ServerBootstrap.maxConnectionsPerIp = perIp;
                group.setMaxConnectionsPerIp(groupPerIp);
            }
            try {
                // Licence mode 1 with a cap equal to the current count.
                ServerFixture.setLicence(1, BuddySession.count());
                try (TestClient c = ServerFixture.connect()) {
                    assertEquals("licence cap", "4", attr(c.expect("Close"), "code"));
                    assertTrue(c.waitClosed(2000));
                }
            } finally {
                // Restores the mode given by fixture.mode, 1 when that is unset.
                ServerFixture.setLicence(Integer.getInteger("fixture.mode", 1), 0);
            }
        }
    }

    @Test
    public void sessionAgeLimitOfMode0() throws Exception {
        try (TestClient a = ServerFixture.login("pl_age", "")) {
            // the memory monitor's task, with an age limit of half a second
            PeriodicScheduler scheduler = new ObjenesisStd().newInstance(PeriodicScheduler.class);
            scheduler.period = 500;
            scheduler.offset = 1;
            MemoryMonitorTask task = new MemoryMonitorTask(scheduler);
            // After 600 ms the session is older than the 500 ms limit.
            Thread.sleep(600);
            try {
                ServerFixture.setLicence(1, 0);
                task.run();
                // Mode 1 has no age limit, so the old session stays.
                assertNull("kept in mode 1", a.poll("Close", 300));
                ServerFixture.setLicence(0, 0);
                task.run();
            } finally {
                ServerFixture.setLicence(Integer.getInteger("fixture.mode", 1), 0);
            }
            // An age-limited session is closed with code 1.
            assertEquals("1", attr(a.expect("Close"), "code"));
            assertTrue(a.waitClosed(2000));
        }
    }
}
