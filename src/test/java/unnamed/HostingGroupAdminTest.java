package unnamed;

import static org.junit.Assert.*;
import static unnamed.HostingGroupsTest.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A hosted group's licence, files and broadcasts through the super-admin API of licence mode 3.
 */
public class HostingGroupAdminTest {

    @Test
    public void groupLicenceGatesModules() throws Exception {
        // The finally drops the group even when an assertion fails, so the next run can add "lic"
        // again; adding an existing group gives "3".
        try {
            licence();
        } finally {
            drop("lic");
        }
    }

    private void licence() throws Exception {
        // These flags become the group's licence: l 7, wb 0 and ec 1, as read back below.
        String password = addAndStart("lic", "l=\"7\" wb=\"0\" ec=\"1\"");
        XmlNode licence = api("CheckGroupLicenseAPI", "g=\"lic\"");
        assertEquals("1", result(licence));
        assertEquals("7", licence.getChild("license").getAttribute("l").getValue());
        assertEquals("0", licence.getChild("license").getAttribute("wb").getValue());
        assertEquals("1", licence.getChild("license").getAttribute("ec").getValue());
        // An unknown group gives "2" to both the check and the update.
        assertEquals("2", r("CheckGroupLicenseAPI", "nosuch"));
        assertEquals("2", r("UpdateGroupLicenseAPI", "nosuch", "wb=\"1\""));

        String editWb = "<EditWB e=\"1\" udp=\"00000\" ump=\"00000\" w=\"400\" h=\"300\"/>";
        // join returns the client, its Login reply and its Init reply; the group admin's login
        // gives "5".
        Object[] admin = join("lic", "admin", password);
        try (TestClient c = (TestClient) admin[0]) {
            assertEquals("5", result((XmlNode) admin[1]));
            c.send(editWb);
            assertEquals("2", result(c.expect("EditWB"))); // not a module of the group licence
        }
        // wb is switched on here, but EditWB is tried again only after the group has been stopped
        // and started.
        assertEquals("1", r("UpdateGroupLicenseAPI", "lic", "l=\"7\" wb=\"1\""));
        assertEquals("1", r("StopGroupAPI", "lic"));
        assertEquals("1", api("CheckGroupLicenseAPI", "g=\"lic\"").getChild("license").getAttribute("wb").getValue());
        // a licence file changed by hand is not honoured
        String file = text("etc/groups/lic/license.dat");
        // The group is stopped while its licence file is edited; any change to the file makes the
        // check give "3".
        Files.write(new File("etc/groups/lic/license.dat").toPath(), file.replace("l=7", "l=9").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("3", r("CheckGroupLicenseAPI", "lic"));
        // The exact bytes are written back, so the start below finds the licence it issued.
        Files.write(new File("etc/groups/lic/license.dat").toPath(), file.getBytes(StandardCharsets.ISO_8859_1));

        assertEquals("1", r("StartGroupAPI", "lic"));
        admin = join("lic", "admin", password);
        try (TestClient c = (TestClient) admin[0]) {
            c.send(editWb);
            // "0" now that the licence holds wb 1.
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
        // The standard files must exist before AddGroupAPI, which copies them.
        standardFiles();
        assertEquals("1", r("AddGroupAPI", "files"));
        XmlNode server = api("GetServerXmlAPI", "g=\"files\"");
        assertEquals("1000", server.getChild("Group").getChild("talk-interval").getText());
        // An unknown group gets a reply without a Group child, not a result code.
        assertNull(api("GetServerXmlAPI", "g=\"nosuch\"").getChild("Group"));
        // The XML declaration is cut off because the file's body is sent inside the
        // EditServerXmlAPI element, and a declaration may only open a document.
        String serverXml = text("etc/groups/files/server.xml").replaceFirst("<\\?xml[^>]*>", "");
        XmlNode edited = ServerFixture.request("<EditServerXmlAPI sid=\"" + HostingSuperAdminTest.sid() + "\" g=\"files\">"
                + serverXml.replace("<talk-interval>1000<", "<talk-interval>900<") + "</EditServerXmlAPI>", "EditServerXmlAPI");
        assertEquals("1", result(edited));
        assertTrue(text("etc/groups/files/server.xml").contains("<talk-interval>900</talk-interval>"));
        assertEquals("2", result(ServerFixture.request("<EditServerXmlAPI sid=\"" + HostingSuperAdminTest.sid() + "\" g=\"nosuch\">"
                + serverXml + "</EditServerXmlAPI>", "EditServerXmlAPI")));

        XmlNode client = api("GetClientXmlAPI", "g=\"files\"");
        assertEquals("files", client.getChild("FCClient").getChild("group").getAttribute("value").getValue());
        // The client.xml edit swaps skin "default" for "green"; the checks below show it lands in
        // etc/groups/files and in clients/files.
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
            // The client enters a room so that the room broadcast with room_id below reaches it.
            c.send("<Enter room=\"" + room + "\"/>");
            c.expect("Enter");
            assertEquals("1", r("BroadcastAPI", "cast", "msg=\"hello\""));
            XmlNode said = c.expect("Announcement");
            assertEquals("hello", said.getAttribute("msg").getValue());
            // A broadcast is sent under the super-admin's user id.
            assertEquals(ServerFixture.SUPER_ADMIN, said.getAttribute("userid").getValue());
            assertEquals("1", result(api("BroadcastAPI", "g=\"cast\" room_id=\"" + room + "\" msg=\"room\"")));
            assertEquals("room", c.expect("Announcement").getAttribute("msg").getValue());
            assertNull(other.poll("Announcement", 300)); // another group
            // With no g the broadcast goes to every group, so the client of the other group gets
            // it too.
            assertEquals("1", result(api("BroadcastAPI", "msg=\"all\"")));
            assertEquals("all", c.expect("Announcement").getAttribute("msg").getValue());
            assertEquals("all", other.expect("Announcement").getAttribute("msg").getValue());
            // An unknown group gives "2".
            assertEquals("2", r("BroadcastAPI", "nosuch", "msg=\"x\""));
        } finally {
            drop("cast");
        }
    }
}
