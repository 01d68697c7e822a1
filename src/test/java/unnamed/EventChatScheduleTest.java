package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import org.junit.Test;

/**
 * Event chat: a room with opening hours, set by AddRoom and EditRoom, admits guests while one of its
 * hours matches; when none does, the schedule task sends its guests out and Enter is refused.
 */
public class EventChatScheduleTest {

    /**
     * The window runs from s to e in "yyyy-MM-dd HH:mm:ss" form. o is passed as given.
     */
    private static String open(String s, String e) {
        return "<roomOpen><t s=\"" + s + "\" e=\"" + e + "\" o=\"special\"/></roomOpen>";
    }

    @Test
    public void roomsOpenAndCloseOnTheirSchedule() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        // The event-chat flag is saved and restored in finally, so other tests see the group
        // unchanged.
        boolean eventChat = group.isSpeechAllowed();
        String id = null;
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient g = ServerFixture.login("ec_gil", "")) {
            group.setAllowSpeech(true); // the group's event-chat module, on in this test only
            id = attr(admin.ask("<AddRoom name=\"ec_room\" desc=\"d\" max=\"10\">"
                    + open("2000-01-01 00:00:00", "2099-12-31 23:59:00") + "</AddRoom>", "AddRoom"), "id");
            assertEquals("open", "0", attr(g.ask("<Enter room=\"" + id + "\"/>", "Enter"), "result"));

            // The new window ended long ago, so no hour matches any more.
            admin.send("<EditRoom roomid=\"" + id + "\">" + open("2000-01-01 00:00:00", "2000-01-02 23:59:00") + "</EditRoom>");
            assertEquals("0", admin.expect("EditRoom").getChild("result").getText());
            // This runs the schedule check at once instead of waiting for the minute tick.
            new ChatTimeChecker(null).run(); // the task PeriodicTaskScheduler runs every minute
            XmlNode out = g.expect("RoomQuitUser");
            // The guest is sent out with type "5".
            assertEquals("5", attr(out, "type"));
            // The pause keeps the next Enter clear of the flood limit.
            Thread.sleep(250);
            // Enter into a room with no matching hour answers "7".
            assertEquals("closed", "7", attr(g.ask("<Enter room=\"" + id + "\"/>", "Enter"), "result"));
        } finally {
            group.setAllowSpeech(eventChat);
            // A room is removed even when an assertion fails, but only if AddRoom returned an id.
            if (id != null) {
                group.removeRoom(id);
            }
        }
    }

    /** Guests enter two rooms at once, two in each: the rooms check their hours at the same time and stay open. */
    @Test
    public void roomsCheckTheirHoursAtOnce() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        boolean eventChat = group.isSpeechAllowed();
        String[] ids = new String[2];
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient g = ServerFixture.login("ec_gus", ""); TestClient h = ServerFixture.login("ec_hal", "")) {
            group.setAllowSpeech(true);
            for (int i = 0; i < ids.length; i++) {
                ids[i] = attr(admin.ask("<AddRoom name=\"ec_room" + i + "\" desc=\"d\" max=\"10\">"
                        + open("2000-01-01 00:00:00", "2099-12-31 23:59:00") + "</AddRoom>", "AddRoom"), "id");
            }
            // Four threads share the two rooms (i % 2), so each room is checked by two threads at
            // once, 5000 times each.
            Thread[] checks = new Thread[4];
            for (int i = 0; i < checks.length; i++) {
                Room room = group.findRoom(ids[i % 2]);
                checks[i] = new Thread(() -> {
                    for (int k = 0; k < 5000; k++) {
                        room.updateSchedule(); // as each Enter does
                    }
                });
            }
            // The guests enter before the threads start, so a wrong close would send them a
            // RoomQuitUser.
            assertEquals("0", attr(g.ask("<Enter room=\"" + ids[0] + "\"/>", "Enter"), "result"));
            assertEquals("0", attr(h.ask("<Enter room=\"" + ids[1] + "\"/>", "Enter"), "result"));
            for (Thread t : checks) {
                t.start();
            }
            for (Thread t : checks) {
                t.join();
            }
            // No RoomQuitUser within 200 ms means the concurrent checks closed neither open room.
            assertNull(g.poll("RoomQuitUser", 200));
            assertNull(h.poll("RoomQuitUser", 200));
        } finally {
            group.setAllowSpeech(eventChat);
            for (String id : ids) {
                if (id != null) {
                    group.removeRoom(id);
                }
            }
        }
    }
}
