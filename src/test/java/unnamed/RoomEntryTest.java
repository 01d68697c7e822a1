package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import org.junit.Test;

/**
 * A private room with a password created by a user, entered with Enter and CRoom, and full.
 */
public class RoomEntryTest {

    @Test
    public void privateRoomPasswordAndFull() throws Exception {
        String id = null;
        try (TestClient a = ServerFixture.login("re_ann", ""); TestClient b = ServerFixture.login("re_ben", "");
                TestClient c = ServerFixture.login("re_cid", "")) {
            // the room creation password is the group's, empty here
            assertEquals("0", attr(a.ask("<NewRoomPwd passwd=\"\"/>", "NewRoomPwd"), "result"));
            assertEquals("1", attr(a.ask("<NewRoomPwd passwd=\"x\"/>", "NewRoomPwd"), "result"));
            XmlNode added = a.ask("<AddRoom name=\"re_priv\" desc=\"d\" max=\"2\" pwd=\"pw\" private=\"true\"/>", "AddRoom");
            assertEquals("0", attr(added, "result"));
            id = attr(added, "id");
            assertEquals("0", attr(a.ask("<Enter room=\"1\"/>", "Enter"), "result"));
            assertEquals("0", attr(c.ask("<Enter room=\"1\"/>", "Enter"), "result"));

            assertEquals("wrong password", "3", attr(b.ask("<Enter room=\"re_priv\" pwd=\"bad\"/>", "Enter"), "result"));
            Thread.sleep(250);
            XmlNode enter = b.ask("<Enter room=\"re_priv\" pwd=\"pw\"/>", "Enter");
            assertEquals("0", attr(enter, "result"));
            assertEquals(id, attr(enter, "id"));

            Thread.sleep(250);
            XmlNode change = c.ask("<CRoom room=\"" + id + "\" pwd=\"pw\"/>", "CRoom");
            assertEquals("0", attr(change, "result"));
            assertEquals("2", attr(change, "count"));
            assertEquals("re_cid", attr(b.expect("RoomAddUser"), "userid"));
            assertEquals("re_cid", attr(a.expect("RoomQuitUser"), "userid"));

            Thread.sleep(250);
            assertEquals("full", "2", attr(a.ask("<CRoom room=\"" + id + "\" pwd=\"pw\"/>", "CRoom"), "result"));
            Thread.sleep(250);
            assertEquals("already in the room", "1", attr(c.ask("<CRoom room=\"" + id + "\" pwd=\"pw\"/>", "CRoom"), "result"));
        } finally {
            if (id != null) {
                ServerFixture.group().removeRoom(id);
            }
        }
    }

    /** A registered user who adds a room with himself as owner enters it as its admin, not as a speaker. */
    @Test
    public void ownerEntersHisRoomAsItsAdmin() throws Exception {
        try (TestClient c = RegisterLoginTest.init()) {
            c.ask("<Register user=\"re_owner\" passwd=\"pw\" email=\"o@example.org\"/>", "Register");
            assertEquals("0", RegisterLoginTest.login(c, "re_owner", "pw"));
            XmlNode me = c.ask("<AddRoom name=\"re_own\" desc=\"d\" max=\"10\" owner=\"re_owner\" action=\"enter\"/>", "Enter").getChild("u");
            assertEquals("1", attr(me, "m"));
            assertEquals("0", attr(me, "s"));
        }
    }
}
