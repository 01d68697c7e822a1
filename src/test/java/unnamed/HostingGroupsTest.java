package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Hosted groups of licence mode 3: made from the standard files through the super-admin API,
 * started, stopped, deleted and restored; and the groups under etc/groups started as at start.
 */
public class HostingGroupsTest {

    /**
     * Hosts are empty and ports 0 here; a group's copy gets the group's name and the server's TCP
     * port, as groupLifecycle checks.
     */
    static final String CLIENT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FCClient><Connection>"
            + "<primaryServer host=\"\" port=\"0\"/><secondaryServer host=\"\" port=\"0\"/><httpServer host=\"\" port=\"0\"/>"
            + "</Connection><group value=\"\"/><skin value=\"default\"/><visibleRoomList value=\"true\"/><language value=\"*\"/></FCClient>";

    /** The standard files of the host settings: the server template and the client files. */
    static void standardFiles() throws Exception {
        ServerFixture.start();
        File server = new File("standard/server/default/server.xml");
        // The files are made only once per working folder, so later runs keep any file already
        // there; the server template is the shipped default group's server.xml.
        if (!server.exists()) {
            server.getParentFile().mkdirs();
            Files.copy(new File("etc/groups/default/server.xml").toPath(), server.toPath());
            new File("standard/client").mkdirs();
            Files.write(new File("standard/client/client.xml").toPath(), CLIENT_XML.getBytes(StandardCharsets.UTF_8));
        }
    }

    static XmlNode api(String command, String params) throws Exception {
        // Each call logs in again through sid(), so every request carries a new session; params
        // are put in unescaped as attribute text.
        return ServerFixture.request("<" + command + " sid=\"" + HostingSuperAdminTest.sid() + "\" " + params + "/>", command);
    }

    /** The result of an API command for a group. */
    static String r(String command, String group, String... params) throws Exception {
        // With no params the tag keeps a trailing space, e.g. r("CheckGroupLicenseAPI", "lic")
        // sends <CheckGroupLicenseAPI sid="..." g="lic" />.
        return result(api(command, "g=\"" + group + "\" " + String.join(" ", params)));
    }

    static String result(XmlNode reply) {
        return reply.getAttribute("result").getValue();
    }

    /** AddGroupAPI with the licence flags given, then StartGroupAPI; returns the admin password. */
    static String addAndStart(String group, String flags) throws Exception {
        standardFiles();
        XmlNode added = api("AddGroupAPI", "g=\"" + group + "\" " + flags);
        assertEquals("1", result(added));
        assertEquals("1", result(api("StartGroupAPI", "g=\"" + group + "\"")));
        return added.getAttribute("password").getValue();
    }

    /** Init in the group and Login; returns the client and its login reply. */
    static Object[] join(String group, String user, String password) throws Exception {
        TestClient c = ServerFixture.connect();
        // The same client version the added group reports; index 2 of the result is this Init
        // reply, whose RoomList gives a room to enter.
        c.send("<Init g=\"" + group + "\" v=\"6.9.3-0425\" d=\"localhost\"/>");
        XmlNode init = c.expect("Init");
        c.send("<Login userid=\"" + user + "\" password=\"" + password + "\" nickname=\"" + user + "\"/>");
        // The caller owns the client and must close it.
        return new Object[] { c, c.expect("Login"), init };
    }

    /** Stops the groups and removes every file made for them. */
    static void drop(String... groups) throws Exception {
        for (String g : groups) {
            // The result is ignored, so groups that were never started or are already stopped are
            // dropped too.
            api("StopGroupAPI", "g=\"" + g + "\"");
            // Both the live folders and the garbage copies are removed, so a delete or restore
            // left half done does not survive to the next run.
            for (String dir : new String[] { "etc/groups/", "clients/", "garbage/groups/", "garbage/clients/", "garbage/data/", "data/" }) {
                ServerFixture.deleteTree(new File(dir + g));
            }
        }
    }

    static String text(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void groupLifecycle() throws Exception {
        try {
            standardFiles();
            XmlNode added = api("AddGroupAPI", "g=\"team\"");
            assertEquals("1", result(added));
            assertEquals("6.9.3-0425", added.getAttribute("v").getValue());
            // Every new group gets a generated admin password of 10 characters.
            assertEquals(10, added.getAttribute("password").getValue().length());
            // the group's files, made from the standard ones
            assertTrue(text("etc/groups/team/server.xml").contains("name=\"admin\""));
            assertTrue(text("etc/groups/team/client.xml").contains("<group value=\"team\""));
            assertTrue(text("etc/groups/team/client.xml").contains("port=\"" + ServerFixture.tcpPort + "\""));
            assertTrue(new File("clients/team/client.xml").isFile());
            assertTrue(new File("etc/groups/team/license.dat").isFile());
            // An existing group gives "3"; the name ".." is refused with "5".
            assertEquals("3", r("AddGroupAPI", "team"));
            assertEquals("5", r("AddGroupAPI", ".."));

            assertFalse(ChatGroup3.isGroupRunning("team"));
            assertEquals("1", r("StartGroupAPI", "team"));
            // Starting a running group gives "4", an unknown one "2".
            assertEquals("4", r("StartGroupAPI", "team"));
            assertEquals("2", r("StartGroupAPI", "nosuch"));
            assertTrue(api("GetGroupListAPI", "").toString().contains("name=\"team\""));

            // two clients chat in the new group
            Object[] a = join("team", "ann", "");
            Object[] b = join("team", "ben", "");
            try (TestClient ca = (TestClient) a[0]; TestClient cb = (TestClient) b[0]) {
                assertEquals("0", result((XmlNode) a[1]));
                String room = ((XmlNode) a[2]).getChild("RoomList").getChild("room").getAttribute("id").getValue();
                ca.send("<Enter room=\"" + room + "\"/>");
                ca.expect("Enter");
                cb.send("<Enter room=\"" + room + "\"/>");
                cb.expect("Enter");
                Thread.sleep(250);
                ca.send("<TalkMsg msg=\"inteam\"/>");
                assertEquals("inteam", cb.expect("TalkMsg").getAttribute("msg").getValue());

                assertEquals("1", r("ChangeClientVersionAPI", "team", "v=\"6.9.3-0425\""));
                // Only the version the group already has is taken; "0.1" gives "3".
                assertEquals("3", r("ChangeClientVersionAPI", "team", "v=\"0.1\""));
                assertEquals("2", r("ChangeClientVersionAPI", "nosuch", "v=\"6.9.3-0425\""));

                // A running group cannot be deleted; stopping it closes its clients.
                assertEquals("3", r("DelGroupAPI", "team"));
                assertEquals("1", r("StopGroupAPI", "team"));
                assertTrue(cb.waitClosed(5000));
            }
            assertFalse(ChatGroup3.isGroupRunning("team"));
            assertEquals("4", r("StopGroupAPI", "team"));
            assertEquals("2", r("StopGroupAPI", "nosuch"));

            // Deleting moves the group's files to garbage/groups; while that copy exists, adding
            // the name gives "4" and deleting again "2".
            assertEquals("1", r("DelGroupAPI", "team"));
            assertFalse(new File("etc/groups/team").exists());
            assertTrue(new File("garbage/groups/team/server.xml").isFile());
            assertEquals("4", r("AddGroupAPI", "team"));
            assertEquals("2", r("DelGroupAPI", "team"));
            assertEquals("1", r("RestoreGroupAPI", "team"));
            assertTrue(new File("etc/groups/team/server.xml").isFile());
            // A second restore gives "4" and a restore while the group runs gives "3".
            assertEquals("4", r("RestoreGroupAPI", "team"));
            assertEquals("1", r("StartGroupAPI", "team"));
            assertEquals("3", r("RestoreGroupAPI", "team"));
            assertEquals("1", r("StopGroupAPI", "team"));
        } finally {
            drop("team");
        }
    }

    /** A "$" in the group's name, which the name check allows: its page gets the group's address. */
    @Test
    public void groupNameWithDollar() throws Exception {
        standardFiles();
        File index = new File("standard/client/index.html");
        try {
            // The page is written before AddGroupAPI so that the group's copy is made from it, and
            // removed afterwards so that no other group gets one.
            Files.write(index.toPath(), "<param name=\"movie\" value=\"123flashchat.swf\"/>".getBytes(StandardCharsets.UTF_8));
            assertEquals("1", r("AddGroupAPI", "pay$day"));
            assertTrue(text("clients/pay$day/index.html"), text("clients/pay$day/index.html").contains("&init_group=pay$day&"));
        } finally {
            index.delete();
            drop("pay$day");
        }
    }

    @Test
    public void deleteThatCannotMoveTheGroupFails() throws Exception {
        try {
            standardFiles();
            assertEquals("1", r("AddGroupAPI", "stuck"));
            // a file in the way of the group's folder in the garbage
            new File("garbage/groups").mkdirs();
            // An empty file with the group's name blocks the move to the garbage: the delete gives
            // "4" and the group's files stay.
            Files.write(new File("garbage/groups/stuck").toPath(), new byte[0]);
            assertEquals("4", r("DelGroupAPI", "stuck"));
            assertTrue(new File("etc/groups/stuck/server.xml").isFile());
        } finally {
            drop("stuck");
        }
    }

    @Test
    public void groupsUnderEtcStartAsAtStart() throws Exception {
        standardFiles();
        // the start rebuilt and started every group under etc/groups: here the shipped one
        assertTrue(ChatGroup3.isGroupRunning("default"));
        assertTrue(new File("etc/groups/default/license.dat").isFile());
        try {
            // This group is made by hand, without license.dat and with client.xml only in the
            // public client folder, so rebuildAll has to fill in etc/groups/boot.
            new File("etc/groups/boot").mkdirs();
            new File("clients/boot").mkdirs();
            Files.copy(new File("standard/server/default/server.xml").toPath(), new File("etc/groups/boot/server.xml").toPath());
            Files.write(new File("clients/boot/client.xml").toPath(), CLIENT_XML.getBytes(StandardCharsets.UTF_8));
            GroupChecker.rebuildAll();
            assertTrue("client.xml from the public client folder", new File("etc/groups/boot/client.xml").isFile());
            // Starts the rebuilt groups as at server start, so a client can join boot.
            GroupChecker.initGroups();
            Object[] a = join("boot", "bea", "");
            try (TestClient c = (TestClient) a[0]) {
                assertEquals("0", result((XmlNode) a[1]));
            }
            try (TestClient c = ServerFixture.connect()) {
                c.send("<Init g=\"nosuch\" v=\"6.9.3-0425\" d=\"localhost\"/>");
                assertEquals("2", c.expect("Close").getAttribute("code").getValue()); // no such group
            }
        } finally {
            drop("boot");
        }
    }
}
