package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The super-admin API of licence mode 3: sessions (LoginSuperAdminAPI, the address gate, the
 * SessionReaper) and the super-admin list.
 */
public class HostingSuperAdminTest {

    /** LoginSuperAdminAPI; returns the reply. */
    static XmlNode login(String user, String password) throws Exception {
        return ServerFixture.request("<LoginSuperAdminAPI userid=\"" + user + "\" password=\"" + password + "\"/>", "LoginSuperAdminAPI");
    }

    /** A session id of the host's super-admin. */
    static String sid() throws Exception {
        // Each call is a new login and so a new session.
        return login(ServerFixture.SUPER_ADMIN, ServerFixture.SUPER_ADMIN_PASSWORD).getAttribute("sid").getValue();
    }

    static String result(XmlNode reply) {
        return reply.getAttribute("result").getValue();
    }

    /** The kill code of a refused API request, or null when the reply is another message. */
    static String killCode(String xml) throws Exception {
        // Each check uses its own connection, closed after the first k or after 3 s without one.
        try (TestClient c = ServerFixture.connect()) {
            c.send(xml);
            XmlNode k = c.poll("k", 3000);
            return k == null ? null : k.getAttribute("m").getValue();
        }
    }

    @Test
    public void loginGivesSessionAndRefusesWrongPasswordAndAddress() throws Exception {
        XmlNode ok = login(ServerFixture.SUPER_ADMIN, ServerFixture.SUPER_ADMIN_PASSWORD);
        assertEquals("1", result(ok));
        // Session ids are 36 characters long.
        assertEquals(36, ok.getAttribute("sid").getValue().length());
        XmlNode bad = login(ServerFixture.SUPER_ADMIN, "wrong");
        assertEquals("2", result(bad));
        // A wrong password gives "2" and no sid; an unknown user gives "3".
        assertNull(bad.getAttribute("sid"));
        assertEquals("3", result(login("nobody", "x")));
        // a session id that is not given out
        assertEquals("2", killCode("<GetSuperAdminListAPI sid=\"nosuch\"/>"));

        // allow-access-from lists 127.0.0.1 only: a request from 127.0.0.2 gets <k m="1"/> and a close
        assertEquals("<k m=\"1\"/>", fromOtherAddress("<LoginSuperAdminAPI userid=\"" + ServerFixture.SUPER_ADMIN + "\" password=\""
                + ServerFixture.SUPER_ADMIN_PASSWORD + "\"/>"));
    }

    /** Sends one request from 127.0.0.2; returns all the server sends until it closes. */
    static String fromOtherAddress(String xml) throws Exception {
        ServerFixture.start();
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), ServerFixture.tcpPort, InetAddress.getByName("127.0.0.2"), 0)) {
            // Every message ends with a NUL byte; the NULs are stripped from the reply below.
            s.getOutputStream().write((xml + "\0").getBytes(StandardCharsets.UTF_8));
            // Reading stops only when the server closes; the timeout makes read throw instead of
            // waiting for ever.
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                reply.write(b);
            }
            return reply.toString("UTF-8").replace("\0", "").trim();
        }
    }

    /** The product's reaper thread, found by its code; interrupting it makes it check at once. */
    static Thread thread(Class<?> runnable) {
        // The first thread with a frame of that class in its stack is taken; none raises an
        // AssertionError.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(runnable.getName())) {
                    return t;
                }
            }
        }
        throw new AssertionError("no thread runs " + runnable.getName());
    }

    @Test
    public void idleSessionExpiresAfterTimeOut() throws Exception {
        String idle = sid();
        // The timeout is a static setting shared by every test, so it is put back in the finally.
        long timeOut = ServerSettings2.sessionTimeOut;
        try {
            assertEquals("1", result(ServerFixture.request("<AddSuperAdminAPI sid=\"" + idle + "\" userid=\"reaped\" password=\"p\"/>", "AddSuperAdminAPI")));
            ServerSettings2.sessionTimeOut = 1; // the test's own setting; the reaper's period stays
            Thread.sleep(1200);
            // This session is made after the sleep, so when the reaper wakes only the idle session
            // is older than the timeout.
            String fresh = login("reaped", "p").getAttribute("sid").getValue();
            thread(SessionReaper.class).interrupt();
            Thread.sleep(300);
            // The reaped session is refused with "2"; the fresh one gets another message, so
            // killCode returns null.
            assertEquals("2", killCode("<GetSuperAdminListAPI sid=\"" + idle + "\"/>"));
            assertNull(killCode("<GetSuperAdminListAPI sid=\"" + fresh + "\"/>"));
        } finally {
            ServerSettings2.sessionTimeOut = timeOut;
            // A new sid is needed because the idle one has been reaped.
            ServerFixture.request("<DelSuperAdminAPI sid=\"" + sid() + "\" userid=\"reaped\"/>", "DelSuperAdminAPI");
        }
    }

    @Test
    public void superAdminsAddChangeListDelete() throws Exception {
        String sid = sid();
        try {
            assertEquals("1", result(ServerFixture.request("<AddSuperAdminAPI sid=\"" + sid + "\" userid=\"ops\" password=\"first\"/>", "AddSuperAdminAPI")));
            // User ids clash regardless of case: "OPS" gives "2"; an empty password gives "3".
            assertEquals("2", result(ServerFixture.request("<AddSuperAdminAPI sid=\"" + sid + "\" userid=\"OPS\" password=\"x\"/>", "AddSuperAdminAPI")));
            assertEquals("3", result(ServerFixture.request("<AddSuperAdminAPI sid=\"" + sid + "\" userid=\"nopw\" password=\"\"/>", "AddSuperAdminAPI")));
            assertEquals("1", result(login("ops", "first")));
            assertTrue(ServerFixture.request("<GetSuperAdminListAPI sid=\"" + sid + "\"/>", "GetSuperAdminListAPI").toString().contains("id=\"ops\""));

            assertEquals("1", result(ServerFixture.request("<ChangeSuperAdminPasswordAPI sid=\"" + sid + "\" userid=\"ops\" password=\"second\"/>", "ChangeSuperAdminPasswordAPI")));
            assertEquals("2", result(ServerFixture.request("<ChangeSuperAdminPasswordAPI sid=\"" + sid + "\" userid=\"nobody\" password=\"x\"/>", "ChangeSuperAdminPasswordAPI")));
            // After the change the old password gives "2".
            assertEquals("2", result(login("ops", "first")));
            String opsSid = login("ops", "second").getAttribute("sid").getValue();

            // a super-admin cannot delete itself; a deleted one is logged out
            assertEquals("3", result(ServerFixture.request("<DelSuperAdminAPI sid=\"" + opsSid + "\" userid=\"ops\"/>", "DelSuperAdminAPI")));
            assertEquals("1", result(ServerFixture.request("<DelSuperAdminAPI sid=\"" + sid + "\" userid=\"ops\"/>", "DelSuperAdminAPI")));
            // The deleted admin's session is refused, its login gives "3", and deleting it again
            // gives "2".
            assertEquals("2", killCode("<GetSuperAdminListAPI sid=\"" + opsSid + "\"/>"));
            assertEquals("3", result(login("ops", "second")));
            assertEquals("2", result(ServerFixture.request("<DelSuperAdminAPI sid=\"" + sid + "\" userid=\"ops\"/>", "DelSuperAdminAPI")));
        } finally {
            // Removes the admin directly when an assertion stopped the test before the API deleted
            // it.
            if (ServerSettings2.hasUser("ops")) {
                PasswordHasher.deleteAdmin("ops", ServerFixture.SUPER_ADMIN);
            }
        }
    }
}
