package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import org.junit.Test;

/**
 * Event chat: a room with opening hours, set by AddRoom and EditRoom, admits guests while one of its
 * hours matches; when none does, the schedule task sends its guests out and Enter is refused.
 */
public class EventChatScheduleTest {

    private static String open(String s, String e) {
        return "<roomOpen><t s=\"" + s + "\" e=\"" + e + "\" o=\"special\"/></roomOpen>";
    }

    @Test
    public void roomsOpenAndCloseOnTheirSchedule() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        boolean eventChat = group.isSpeechAllowed();
        String id = null;
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient g = ServerFixture.login("ec_gil", "")) {
            group.setAllowSpeech(true); // the group's event-chat module, on in this test only
            id = attr(admin.ask("<AddRoom name=\"ec_room\" desc=\"d\" max=\"10\">"
                    + open("2000-01-01 00:00:00", "2099-12-31 23:59:00") + "</AddRoom>", "AddRoom"), "id");
            assertEquals("open", "0", attr(g.ask("<Enter room=\"" + id + "\"/>", "Enter"), "result"));

            admin.send("<EditRoom roomid=\"" + id + "\">" + open("2000-01-01 00:00:00", "2000-01-02 23:59:00") + "</EditRoom>");
            assertEquals("0", admin.expect("EditRoom").getChild("result").getText());
            new ChatTimeChecker(null).run(); // the task PeriodicTaskScheduler runs every minute
            XmlNode out = g.expect("RoomQuitUser");
            assertEquals("5", attr(out, "type"));
            Thread.sleep(250);
            assertEquals("closed", "7", attr(g.ask("<Enter room=\"" + id + "\"/>", "Enter"), "result"));
        } finally {
            group.setAllowSpeech(eventChat);
            if (id != null) {
                group.removeRoom(id);
            }
        }
    }
}
