package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Hosted groups through the super-admin API of licence mode 3: made from the standard files,
 * started, stopped, deleted and restored, their licences, files and broadcasts.
 */
public class HostingGroupsTest {

    static final String CLIENT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FCClient><Connection>"
            + "<primaryServer host=\"\" port=\"0\"/><secondaryServer host=\"\" port=\"0\"/><httpServer host=\"\" port=\"0\"/>"
            + "</Connection><group value=\"\"/><skin value=\"default\"/><visibleRoomList value=\"true\"/><language value=\"*\"/></FCClient>";

    /** The standard files of the host settings: the server template and the client files. */
    static void standardFiles() throws Exception {
        ServerFixture.start();
        File server = new File("standard/server/default/server.xml");
        if (!server.exists()) {
            server.getParentFile().mkdirs();
            Files.copy(new File("etc/groups/default/server.xml").toPath(), server.toPath());
            new File("standard/client").mkdirs();
            Files.write(new File("standard/client/client.xml").toPath(), CLIENT_XML.getBytes(StandardCharsets.UTF_8));
        }
    }

    static XmlNode api(String command, String params) throws Exception {
        return ServerFixture.request("<" + command + " sid=\"" + HostingSuperAdminTest.sid() + "\" " + params + "/>", command);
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
        c.send("<Init g=\"" + group + "\" v=\"6.9.3-0425\" d=\"localhost\"/>");
        XmlNode init = c.expect("Init");
        c.send("<Login userid=\"" + user + "\" password=\"" + password + "\" nickname=\"" + user + "\"/>");
        return new Object[] { c, c.expect("Login"), init };
    }

    /** Stops the groups and removes every file made for them. */
    static void drop(String... groups) throws Exception {
        for (String g : groups) {
            api("StopGroupAPI", "g=\"" + g + "\"");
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
            assertEquals(10, added.getAttribute("password").getValue().length());
            // the group's files, made from the standard ones
            assertTrue(text("etc/groups/team/server.xml").contains("name=\"admin\""));
            assertTrue(text("etc/groups/team/client.xml").contains("<group value=\"team\""));
            assertTrue(text("etc/groups/team/client.xml").contains("port=\"" + ServerFixture.tcpPort + "\""));
            assertTrue(new File("clients/team/client.xml").isFile());
            assertTrue(new File("etc/groups/team/license.dat").isFile());
            assertEquals("3", result(api("AddGroupAPI", "g=\"team\"")));
            assertEquals("5", result(api("AddGroupAPI", "g=\"..\"")));

            assertFalse(ChatGroup3.isGroupRunning("team"));
            assertEquals("1", result(api("StartGroupAPI", "g=\"team\"")));
            assertEquals("4", result(api("StartGroupAPI", "g=\"team\"")));
            assertEquals("2", result(api("StartGroupAPI", "g=\"nosuch\"")));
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

                assertEquals("1", result(api("ChangeClientVersionAPI", "g=\"team\" v=\"6.9.3-0425\"")));
                assertEquals("3", result(api("ChangeClientVersionAPI", "g=\"team\" v=\"0.1\"")));
                assertEquals("2", result(api("ChangeClientVersionAPI", "g=\"nosuch\" v=\"6.9.3-0425\"")));

                assertEquals("3", result(api("DelGroupAPI", "g=\"team\"")));
                assertEquals("1", result(api("StopGroupAPI", "g=\"team\"")));
                assertTrue(cb.waitClosed(5000));
            }
            assertFalse(ChatGroup3.isGroupRunning("team"));
            assertEquals("4", result(api("StopGroupAPI", "g=\"team\"")));
            assertEquals("2", result(api("StopGroupAPI", "g=\"nosuch\"")));

            assertEquals("1", result(api("DelGroupAPI", "g=\"team\"")));
            assertFalse(new File("etc/groups/team").exists());
            assertTrue(new File("garbage/groups/team/server.xml").isFile());
            assertEquals("4", result(api("AddGroupAPI", "g=\"team\"")));
            assertEquals("2", result(api("DelGroupAPI", "g=\"team\"")));
            assertEquals("1", result(api("RestoreGroupAPI", "g=\"team\"")));
            assertTrue(new File("etc/groups/team/server.xml").isFile());
            assertEquals("4", result(api("RestoreGroupAPI", "g=\"team\"")));
            assertEquals("1", result(api("StartGroupAPI", "g=\"team\"")));
            assertEquals("3", result(api("RestoreGroupAPI", "g=\"team\"")));
            assertEquals("1", result(api("StopGroupAPI", "g=\"team\"")));
        } finally {
            drop("team");
        }
    }

    @Test
    public void groupLicenceGatesModules() throws Exception {
        try {
            licence();
        } finally {
            drop("lic");
        }
    }

    private void licence() throws Exception {
        String password = addAndStart("lic", "l=\"7\" wb=\"0\" ec=\"1\"");
        XmlNode licence = api("CheckGroupLicenseAPI", "g=\"lic\"");
        assertEquals("1", result(licence));
        assertEquals("7", licence.getChild("license").getAttribute("l").getValue());
        assertEquals("0", licence.getChild("license").getAttribute("wb").getValue());
        assertEquals("1", licence.getChild("license").getAttribute("ec").getValue());
        assertEquals("2", result(api("CheckGroupLicenseAPI", "g=\"nosuch\"")));
        assertEquals("2", result(api("UpdateGroupLicenseAPI", "g=\"nosuch\" wb=\"1\"")));

        String editWb = "<EditWB e=\"1\" udp=\"00000\" ump=\"00000\" w=\"400\" h=\"300\"/>";
        Object[] admin = join("lic", "admin", password);
        try (TestClient c = (TestClient) admin[0]) {
            assertEquals("5", result((XmlNode) admin[1]));
            c.send(editWb);
            assertEquals("2", result(c.expect("EditWB"))); // not a module of the group licence
        }
        assertEquals("1", result(api("UpdateGroupLicenseAPI", "g=\"lic\" l=\"7\" wb=\"1\"")));
        assertEquals("1", result(api("StopGroupAPI", "g=\"lic\"")));
        assertEquals("1", api("CheckGroupLicenseAPI", "g=\"lic\"").getChild("license").getAttribute("wb").getValue());
        // a licence file changed by hand is not honoured
        String file = text("etc/groups/lic/license.dat");
        Files.write(new File("etc/groups/lic/license.dat").toPath(), file.replace("l=7", "l=9").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("3", result(api("CheckGroupLicenseAPI", "g=\"lic\"")));
        Files.write(new File("etc/groups/lic/license.dat").toPath(), file.getBytes(StandardCharsets.ISO_8859_1));

        assertEquals("1", result(api("StartGroupAPI", "g=\"lic\"")));
        admin = join("lic", "admin", password);
        try (TestClient c = (TestClient) admin[0]) {
            c.send(editWb);
            assertEquals("0", result(c.expect("EditWB")));
        }
    }

    @Test
    public void groupFilesReadAndWritten() throws Exception {
        try {
            files();
        } finally {
            drop("files");
        }
    }

    private void files() throws Exception {
        standardFiles();
        assertEquals("1", result(api("AddGroupAPI", "g=\"files\"")));
        XmlNode server = api("GetServerXmlAPI", "g=\"files\"");
        assertEquals("1000", server.getChild("Group").getChild("talk-interval").getText());
        assertNull(api("GetServerXmlAPI", "g=\"nosuch\"").getChild("Group"));
        String serverXml = text("etc/groups/files/server.xml").replaceFirst("<\\?xml[^>]*>", "");
        XmlNode edited = ServerFixture.request("<EditServerXmlAPI sid=\"" + HostingSuperAdminTest.sid() + "\" g=\"files\">"
                + serverXml.replace("<talk-interval>1000<", "<talk-interval>900<") + "</EditServerXmlAPI>", "EditServerXmlAPI");
        assertEquals("1", result(edited));
        assertTrue(text("etc/groups/files/server.xml").contains("<talk-interval>900</talk-interval>"));
        assertEquals("2", result(ServerFixture.request("<EditServerXmlAPI sid=\"" + HostingSuperAdminTest.sid() + "\" g=\"nosuch\">"
                + serverXml + "</EditServerXmlAPI>", "EditServerXmlAPI")));

        XmlNode client = api("GetClientXmlAPI", "g=\"files\"");
        assertEquals("files", client.getChild("FCClient").getChild("group").getAttribute("value").getValue());
        XmlNode clientEdited = ServerFixture.request("<EditClientXmlAPI sid=\"" + HostingSuperAdminTest.sid() + "\" g=\"files\">"
                + text("etc/groups/files/client.xml").replaceFirst("<\\?xml[^>]*>", "").replace("\"default\"", "\"green\"") + "</EditClientXmlAPI>", "EditClientXmlAPI");
        assertEquals("1", result(clientEdited));
        assertTrue(text("etc/groups/files/client.xml").contains("<skin value=\"green\""));
        assertTrue(text("clients/files/client.xml").contains("<skin value=\"green\""));
    }

    @Test
    public void broadcastReachesOnlineUsers() throws Exception {
        addAndStart("cast", "");
        Object[] a = join("cast", "cat", "");
        try (TestClient c = (TestClient) a[0]; TestClient other = ServerFixture.login("dog", "")) {
            String room = ((XmlNode) a[2]).getChild("RoomList").getChild("room").getAttribute("id").getValue();
            c.send("<Enter room=\"" + room + "\"/>");
            c.expect("Enter");
            assertEquals("1", result(api("BroadcastAPI", "g=\"cast\" msg=\"hello\"")));
            XmlNode said = c.expect("Announcement");
            assertEquals("hello", said.getAttribute("msg").getValue());
            assertEquals(ServerFixture.SUPER_ADMIN, said.getAttribute("userid").getValue());
            assertEquals("1", result(api("BroadcastAPI", "g=\"cast\" room_id=\"" + room + "\" msg=\"room\"")));
            assertEquals("room", c.expect("Announcement").getAttribute("msg").getValue());
            assertNull(other.poll("Announcement", 300)); // another group
            assertEquals("1", result(api("BroadcastAPI", "msg=\"all\"")));
            assertEquals("all", c.expect("Announcement").getAttribute("msg").getValue());
            assertEquals("all", other.expect("Announcement").getAttribute("msg").getValue());
            assertEquals("2", result(api("BroadcastAPI", "g=\"nosuch\" msg=\"x\"")));
        } finally {
            drop("cast");
        }
    }

    @Test
    public void groupsUnderEtcStartAsAtStart() throws Exception {
        standardFiles();
        // the start rebuilt and started every group under etc/groups: here the shipped one
        assertTrue(ChatGroup3.isGroupRunning("default"));
        assertTrue(new File("etc/groups/default/license.dat").isFile());
        try {
            new File("etc/groups/boot").mkdirs();
            new File("clients/boot").mkdirs();
            Files.copy(new File("standard/server/default/server.xml").toPath(), new File("etc/groups/boot/server.xml").toPath());
            Files.write(new File("clients/boot/client.xml").toPath(), CLIENT_XML.getBytes(StandardCharsets.UTF_8));
            GroupChecker.rebuildAll();
            assertTrue("client.xml from the public client folder", new File("etc/groups/boot/client.xml").isFile());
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
