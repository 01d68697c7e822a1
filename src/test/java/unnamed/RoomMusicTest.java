package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The music list a room was given by the admin, as a user requests it.
 */
public class RoomMusicTest {

    @Test
    public void userGetsTheRoomMusic() throws Exception {
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient user = ServerFixture.login("musicFan", "")) {
            admin.send("<AddRoom name=\"Music Room\" desc=\"\" max=\"10\"><m e=\"1\" ap=\"1\"><i n=\"Song\" s=\"song.mp3\"/></m></AddRoom>");
            String rid = admin.expect("AddRoom").getAttribute("id").getValue();
            try {
                user.send("<RequestRoomMusic rid=\"" + rid + "\"/>");
                XmlNode music = user.expect("m");
                assertEquals(rid, music.getAttribute("rid").getValue());
                assertEquals("1", music.getAttribute("e").getValue());
                assertEquals("1", music.getAttribute("ap").getValue());
                assertEquals("song.mp3", music.getChild("i").getAttribute("s").getValue());
            } finally {
                admin.send("<DelRoom id=\"" + rid + "\"/>");
                assertEquals("0", admin.expect("DelRoom").getAttribute("result").getValue());
            }
        }
    }
}
