package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The started group, its default room and its users, through the domain's own calls as the Enter
 * and TalkMsg handlers make them; the users are logged in over TCP so that they can receive.
 */
public class GroupDomainTest {

    private static BuddySession user(String name) throws Exception {
        return ServerFixture.group().findUserByNick(name);
    }

    /** The default group starts with its default room, which takes two users, each once. */
    @Test
    public void defaultRoomTakesTwoUsers() throws Exception {
        try (TestClient a = ServerFixture.login("gd_ann", ""); TestClient b = ServerFixture.login("gd_ben", "")) {
            Room room = ServerFixture.group().findRoom("1");
            assertEquals("Default Room", room.getName());
            int before = room.countActiveUsers();
            assertEquals(0, room.addUser(user("gd_ann"), "", false, false).getCode());
            assertEquals(0, room.addUser(user("gd_ben"), "", false, false).getCode());
            assertEquals(before + 2, room.countActiveUsers());
            assertSame(room, user("gd_ben").getHandler());
            assertEquals("already in the room", 1, room.addUser(user("gd_ann"), "", false, false).getCode());
        }
    }

    /** The others in the room are told of a join; the one who joins is not. */
    @Test
    public void othersSeeTheJoin() throws Exception {
        try (TestClient a = ServerFixture.login("gd_cat", ""); TestClient b = ServerFixture.login("gd_dan", "")) {
            Room room = ServerFixture.group().findRoom("1");
            room.addUser(user("gd_cat"), "", false, false);
            JoinResult join = room.addUser(user("gd_dan"), "", false, false);
            room.broadcastFiltered(join.getPrimary(), user("gd_dan").getSender(), join.getSecondary(), 0);
            XmlNode seen = a.expect("RoomAddUser");
            assertEquals("gd_dan", seen.getAttribute("userid").getValue());
            assertEquals(String.valueOf(room.countActiveUsers()), seen.getAttribute("count").getValue());
            assertNull(b.poll("RoomAddUser", 300));
        }
    }

    /**
     * A public message reaches everyone in the room, a private one only its target; a member-only
     * room keeps a guest out.
     */
    @Test
    public void publicAndPrivateMessages() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        Room room = group.createRoom(Room.nextRoomId(), "gd_room", "", 10, "", "", "", false, false,
                new ArrayList(), true, null, null, true, 0, "");
        try (TestClient a = ServerFixture.login("gd_eve", ""); TestClient b = ServerFixture.login("gd_fay", "");
                TestClient c = ServerFixture.login("gd_gus", "")) {
            for (String name : new String[] { "gd_eve", "gd_fay", "gd_gus" }) {
                assertEquals(0, room.addUser(user(name), "", false, false).getCode());
                user(name).setHidden(true); // as EnterRoomHandler2 does for a room without history
            }
            room.broadcast(new XmlNode("TalkMsg").setAttribute("msg", "hi all"), null, true);
            for (TestClient client : new TestClient[] { a, b, c }) {
                assertEquals("hi all", client.expect("TalkMsg").getAttribute("msg").getValue());
            }
            group.sendPrivate(new XmlNode("TalkMsg").setAttribute("msg", "psst"), "gd_fay", user("gd_eve"));
            assertEquals("psst", b.expect("TalkMsg").getAttribute("msg").getValue());
            assertNull(a.poll("TalkMsg", 300));
            assertNull(c.poll("TalkMsg", 100));

            room.removeUser(user("gd_gus"), 0);
            room.setMemberOnly(true);
            assertEquals("member-only", 5, room.addUser(user("gd_gus"), "", false, false).getCode());
        } finally {
            group.removeRoom(room.getId());
        }
    }
}
