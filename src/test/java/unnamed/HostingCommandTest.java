package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The server API over the socket ("Command"), gated by the group's ServerAPI module: its
 * addresses and its password.
 */
public class HostingCommandTest {

    /**
     * This module turns the API on with password k3y, reachable only from 127.0.0.1.
     */
    static final String MODULE = "<server-api enable=\"On\" password=\"k3y\"><allow-access-from><ip>127.0.0.1</ip></allow-access-from></server-api>";

    /** A Command of a group; the reply, or null when the server only closes. */
    static XmlNode command(String group, String type, String pwd, String params) throws Exception {
        // Each Command uses its own connection, which the server closes after one command, with or
        // without a reply.
        try (TestClient c = ServerFixture.connect()) {
            c.send("<Command type=\"" + type + "\" group=\"" + group + "\" api_pwd=\"" + pwd + "\" " + params + "/>");
            // null means no reply came within 3 s; the close is still awaited.
            XmlNode reply = c.poll("Command", 3000);
            assertTrue(c.waitClosed(3000));
            return reply;
        }
    }

    static String result(String type, String params) throws Exception {
        return command("cmd", type, "k3y", params).getAttribute("result").getValue();
    }

    @Test
    public void commandsOfTheServerApi() throws Exception {
        HostingGroupsTest.standardFiles();
        try {
            String admin = HostingGroupsTest.api("AddGroupAPI", "g=\"cmd\"").getAttribute("password").getValue();
            File serverXml = new File("etc/groups/cmd/server.xml");
            // The module goes just before the closing Modules tag of the file AddGroupAPI wrote.
            Files.write(serverXml.toPath(), HostingGroupsTest.text(serverXml.getPath()).replace("</Modules>", MODULE + "</Modules>")
                    .getBytes(StandardCharsets.UTF_8));
            // start_group answers a wrong password with "3", while get_rooms_number below is
            // closed unanswered.
            assertEquals("3", command("cmd", "start_group", "wrong", "").getAttribute("result").getValue());
            // The first start answers "1"; starting the running group again answers "4".
            assertEquals("1", result("start_group", ""));
            assertEquals("4", result("start_group", ""));
            // refused without a reply: a wrong password, another address, a group without the module
            assertNull(command("cmd", "get_rooms_number", "wrong", ""));
            assertEquals("", HostingSuperAdminTest.fromOtherAddress("<Command type=\"get_rooms_number\" group=\"cmd\" api_pwd=\"k3y\"/>"));
            // "default" has no server-api module, so its Command is closed unanswered.
            assertNull(command("default", "get_rooms_number", "", ""));

            Object[] user = HostingGroupsTest.join("cmd", "cu", "");
            Object[] boss = HostingGroupsTest.join("cmd", "admin", admin);
            try (TestClient c = (TestClient) user[0]; TestClient b = (TestClient) boss[0]) {
                // join returns the client at index 0 and the Init reply, with the room list, at
                // index 2.
                String room = ((XmlNode) user[2]).getChild("RoomList").getChild("room").getAttribute("id").getValue();
                c.send("<Enter room=\"" + room + "\"/>");
                c.expect("Enter");
                assertEquals("1", result("get_rooms_number", ""));
                assertEquals("1", result("get_room_users_number", "room=\"" + room + "\""));
                // The group admin, logged in with the password from AddGroupAPI, is the one admin
                // counted.
                assertEquals("1", result("get_logon_admins_number", ""));

                // add_room answers with the new room's id, a positive number, not with "0".
                String added = result("add_room", "name=\"Side\" owner=\"\" desc=\"d\" max=\"10\"");
                assertTrue(Long.parseLong(added) > 0);
                assertEquals("2", result("get_rooms_number", ""));
                assertEquals("0", result("edit_room", "roomid=\"" + added + "\" name=\"Renamed\""));
                assertEquals("Renamed", c.expect("ChangedRoom").getAttribute("name").getValue());
                // Editing an unknown room answers "2"; deleting an already deleted room answers
                // "-1".
                assertEquals("2", result("edit_room", "roomid=\"999999\" name=\"x\""));
                assertEquals("0", result("del_room", "room_id=\"" + added + "\""));
                assertEquals("-1", result("del_room", "room_id=\"" + added + "\""));

                // A broadcast reaches the group's users as an Announcement.
                assertEquals("0", result("broadcast", "userid=\"ops\" msg=\"hi\""));
                assertEquals("hi", c.expect("Announcement").getAttribute("msg").getValue());
                String talk = "msg=\"psst\" emotion=\"\" owner_uid=\"ops\" owner_nick=\"ops\" b=\"0\" i=\"0\" u=\"0\" color=\"0\"";
                assertEquals("0", result("private_message", "dest_uid=\"cu\" " + talk));
                XmlNode secret = c.expect("TalkMsg");
                assertEquals("psst", secret.getAttribute("msg").getValue());
                assertEquals("1", secret.getAttribute("p").getValue());
                // A private_message to a userid with no session answers "-1".
                assertEquals("-1", result("private_message", "dest_uid=\"nobody\" " + talk));

                // restart_group answers "1" and closes the group's clients; the group is running
                // again afterwards.
                assertEquals("1", result("restart_group", ""));
                assertTrue(c.waitClosed(5000));
            }
            assertTrue(ChatGroup3.isGroupRunning("cmd"));
            assertEquals("0", result("stop_group", ""));
            assertFalse(ChatGroup3.isGroupRunning("cmd"));
        } finally {
            // The group is dropped even when an assertion fails.
            HostingGroupsTest.drop("cmd");
        }
    }
}
