package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Announcement to one room or to every user, and UpdateRobotMessage: the robot messages saved in
 * server.xml and sent to their rooms at their interval.
 */
public class AdminMessageTest {

    @Test
    public void announcementGoesToOneRoomOrToAll() throws Exception {
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient inRoom = ServerFixture.login("announcelistener", "");
                TestClient outside = ServerFixture.login("announceoutsider", "")) {
            inRoom.send("<Enter room=\"1\"/>");
            inRoom.expect("Enter");
            admin.send("<Announcement msg=\"to%20all\"/>");
            // msg is passed on URL-encoded, exactly as sent.
            assertEquals("to%20all", inRoom.expect("Announcement").getChild("msg").getText());
            // Without room_id every logged-in user gets it, even one in no room, and userid names
            // the sender.
            XmlNode all = outside.expect("Announcement");
            assertEquals("to%20all", all.getChild("msg").getText());
            assertEquals(ServerFixture.ADMIN, all.getChild("userid").getText());

            admin.send("<Announcement msg=\"to%20room\" room_id=\"1\"/>");
            assertEquals("to%20room", inRoom.expect("Announcement").getChild("msg").getText());
            // With room_id only that room's users get it; 300 ms with no Announcement is taken to
            // mean the outsider got none.
            assertNull(outside.poll("Announcement", 300));
        }
    }

    @Test
    public void robotMessagesAreSavedAndSent() throws Exception {
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient user = ServerFixture.login("robotlistener", "")) {
            user.send("<Enter room=\"1\"/>");
            user.expect("Enter");
            try {
                // Interval 1, the shortest, so the robot message reaches the user while the test
                // is still waiting for it.
                admin.send("<UpdateRobotMessage enable=\"on\" activerooms=\"1\" interval=\"1\"><message>beep</message></UpdateRobotMessage>");
                assertEquals("0", admin.expect("UpdateRobotMessage").getChild("result").getText());
                String xml = AdminRoomTest.read(AdminAccountTest.SERVER_XML);
                // enable is saved capitalised as "On", whatever case was sent.
                assertTrue(xml.contains("<robot-message enable=\"On\" interval=\"1\" activerooms=\"1\">"));
                assertTrue(xml.contains("<message>beep</message>"));
                assertEquals("beep", user.expect("RobotMessage").getChild("msg").getText());
            } finally {
                // Two commands: the first puts the rooms and the interval back to the values the
                // final check expects, the second turns it off; off alone keeps both, as that
                // check shows.
                admin.send("<UpdateRobotMessage enable=\"on\" activerooms=\"*\" interval=\"60\"/>");
                admin.send("<UpdateRobotMessage enable=\"off\"/>");
                // One reply for each of the two commands, so no reply is left over for a later
                // read.
                admin.expect("UpdateRobotMessage");
                admin.expect("UpdateRobotMessage");
            }
            assertTrue(AdminRoomTest.read(AdminAccountTest.SERVER_XML)
                    .contains("<robot-message enable=\"Off\" interval=\"60\" activerooms=\"*\" />"));
        }
    }
}
