package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import org.junit.Test;

/**
 * An admin kicks a user out of a room and moderates a room's chat.
 */
public class ModerationTest {

    /** The admin's own room, which the admin has entered; returns its id. */
    static String openRoom(TestClient admin, String name) throws Exception {
        String id = attr(admin.ask("<AddRoom name=\"" + name + "\" desc=\"d\" max=\"10\"/>", "AddRoom"), "id");
        // Enter answers result 0 when the room is entered.
        assertEquals("0", attr(admin.ask("<Enter room=\"" + id + "\"/>", "Enter"), "result"));
        return id;
    }

    @Test
    public void kickBarsUntilTheTimeout() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        int timeout = group.getKickBanMinutes();
        String id = null;
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient k = ServerFixture.login("mo_kim", "")) {
            id = openRoom(admin, "mo_kick");
            assertEquals("0", attr(k.ask("<Enter room=\"" + id + "\"/>", "Enter"), "result"));
            // The admin is told of mo_kim entering.
            admin.expect("RoomAddUser");

            assertEquals("0", attr(admin.ask("<Kick userid=\"mo_kim\"/>", "Kick"), "result"));
            XmlNode out = k.expect("RoomQuitUser");
            // type 1 with op set to the admin marks the kick.
            assertEquals("1", attr(out, "type"));
            assertEquals(ServerFixture.ADMIN, attr(out, "op"));
            Thread.sleep(250);
            // While the bar lasts, Enter answers 4.
            assertEquals("barred", "4", attr(k.ask("<Enter room=\"" + id + "\"/>", "Enter"), "result"));

            // a shorter kick-ban time in this test only: the room monitor lifts the bar
            group.setKickBanMinutes(0);
            // Up to 12 tries a second apart, to let a run of the room monitor lift a bar of 0
            // minutes.
            String result = "4";
            for (int i = 0; i < 12 && result.equals("4"); i++) {
                Thread.sleep(1000);
                result = attr(k.ask("<Enter room=\"" + id + "\"/>", "Enter"), "result");
            }
            assertEquals("0", result);
        } finally {
            group.setKickBanMinutes(timeout);
            if (id != null) {
                group.removeRoom(id);
            }
        }
    }

    @Test
    public void moderatedChatPassesMessages() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        boolean moderated = group.isModeratedChat();
        String id = null;
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient g = ServerFixture.login("mo_gus", ""); TestClient h = ServerFixture.login("mo_hal", "")) {
            group.setModeratedChat(true);
            id = openRoom(admin, "mo_moderated");
            g.ask("<Enter room=\"" + id + "\"/>", "Enter");
            h.ask("<Enter room=\"" + id + "\"/>", "Enter");

            // pass="false" holds back users' messages, and the room's users are told so.
            admin.send("<PassMessage room=\"" + id + "\" pass=\"false\"/>");
            assertEquals("false", attr(h.expect("PassMessage"), "pass"));
            Thread.sleep(250);
            g.send("<TalkMsg msg=\"hold\"/>");
            XmlNode held = admin.expect("TalkMsg");
            // A held message goes only to the admin, marked pass="waiting".
            assertEquals("waiting", attr(held, "pass"));
            // Within 500 ms, nothing reaches the other user.
            assertNull("held back from users", h.poll("TalkMsg", 500));

            Thread.sleep(250);
            // The admin sends it back with pass="waiting" and the original owner, which releases
            // it to the room under the owner's name.
            admin.send("<TalkMsg msg=\"hold\" pass=\"waiting\" owner_uid=\"mo_gus\" owner_nick=\"mo_gus\"/>");
            XmlNode passed = h.expect("TalkMsg");
            assertEquals("hold", attr(passed, "msg"));
            assertEquals("mo_gus", attr(passed, "owner_nick"));
        } finally {
            group.setModeratedChat(moderated);
            if (id != null) {
                group.removeRoom(id);
            }
        }
    }
}
