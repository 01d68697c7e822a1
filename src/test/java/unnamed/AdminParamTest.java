package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Param (the group's server parameters) and SetFilterWords: saved in server.xml and applied to
 * the users at once.
 */
public class AdminParamTest {

    @Test
    public void paramIsSavedAndApplied() throws Exception {
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient console = ServerFixture.login("paramwatcher", "", 4)) {
            try {
                // ti is saved as talk-interval and egl="0" as enable-guest-login Off.
                admin.send("<Param ti=\"2500\" egl=\"0\"/>");
                assertEquals("0", admin.expect("Param").getChild("result").getText());
                assertEquals("2500", console.expect("Param").getChild("ti").getText());
                String xml = AdminRoomTest.read(AdminAccountTest.SERVER_XML);
                assertTrue(xml.contains("<talk-interval>2500</talk-interval>"));
                assertTrue(xml.contains("<enable-guest-login>Off</enable-guest-login>"));
                try (TestClient guest = ServerFixture.connect()) {
                    XmlNode login = ChatSessionTest.login(guest, "paramguest");
                    // While egl is 0 the guest login is refused with result 1.
                    assertEquals("1", login.getChild("result").getText());
                }
                try (TestClient late = ServerFixture.connect()) {
                    late.send(ChatSessionTest.INIT);
                    // A session that starts after the change gets the new talk interval in its
                    // Init.
                    assertEquals("2500", late.expect("Init").getChild("ti").getText());
                }
            } finally {
                // Put back to 1000 with guest login on, even when an assertion above failed.
                admin.send("<Param ti=\"1000\" egl=\"1\"/>");
                assertEquals("0", admin.expect("Param").getChild("result").getText());
            }
        }
    }

    @Test
    public void filterWordsAreSavedAndApplied() throws Exception {
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient user = ServerFixture.login("filtertalker", "")) {
            try {
                admin.send("<SetFilterWords replace=\"#\"><word value=\"darn\"/></SetFilterWords>");
                assertEquals("0", admin.expect("SetFilterWords").getChild("result").getText());
                String xml = AdminRoomTest.read(AdminAccountTest.SERVER_XML);
                assertTrue(xml.contains("<filter-words replace=\"#\">") && xml.contains("<word value=\"darn\" />"));
                user.send("<Enter room=\"1\"/>");
                user.expect("Enter");
                user.poll("QueueMessage", 1500); // talk reaches a user once the room history has come
                user.send("<TalkMsg msg=\"oh%20DARN\"/>");
                // Matching ignores case: "DARN" is replaced by "#", which comes back URL-encoded
                // as %23.
                assertEquals("oh%20%23", user.expect("TalkMsg").getChild("msg").getText());
                try (TestClient late = ServerFixture.connect()) {
                    late.send(ChatSessionTest.INIT);
                    // A session that starts after the change gets the replacement and the word
                    // list in its Init.
                    XmlNode filter = late.expect("Init").getChild("Filter");
                    assertEquals("#", filter.getChild("replace").getText());
                    assertEquals("darn", filter.getChild("word").getChild("value").getText());
                }
            } finally {
                // Sent in the finally so the word "darn" is not filtered in later tests.
                admin.send("<SetFilterWords replace=\"*\"/>");
                assertEquals("0", admin.expect("SetFilterWords").getChild("result").getText());
            }
        }
    }
}
