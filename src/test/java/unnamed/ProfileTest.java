package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import org.junit.Test;

/**
 * Nickname and Avatar changes, seen by the others in the room.
 */
public class ProfileTest {

    @Test
    public void nicknameAndAvatarChanges() throws Exception {
        try (TestClient a = ServerFixture.login("pf_ada", ""); TestClient b = ServerFixture.login("pf_bea", "")) {
            a.ask("<Enter room=\"1\"/>", "Enter");
            b.ask("<Enter room=\"1\"/>", "Enter");

            assertEquals("taken", "1", attr(a.ask("<Nickname nickname=\"pf_bea\"/>", "Nickname"), "result"));
            XmlNode reply = a.ask("<Nickname nickname=\"pf_newada\"/>", "Nickname");
            assertEquals("0", attr(reply, "result"));
            XmlNode seen = b.expect("ChangeNickname");
            assertEquals("pf_ada", attr(seen, "userid"));
            assertEquals("pf_newada", attr(seen, "nickname"));
            assertEquals("pf_ada", attr(seen, "oldNickname"));

            a.send("<Avatar a=\"7\"/>");
            XmlNode avatar = b.expect("Avatar");
            assertEquals("pf_ada", attr(avatar, "user"));
            assertEquals("7", attr(avatar, "a"));
        }
    }
}
