package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The page and bot keys of the HTTP handler block (IC, IL, CU, M, Info).
 */
public class HttpKeysTest {

    /**
     * Both clients of the move test send this Init with chatmode 5.
     */
    static final String INIT_VG = "<Init g=\"default\" v=\"6.9.3-0425\" d=\"localhost\" chatmode=\"5\"/>";

    @Test
    public void pageKeysOverTunnel() throws Exception {
        // The IC request below names this folder with s="webskin"; the finally removes the whole
        // skin folder.
        File skin = new File("etc/groups/default/skin/webskin");
        skin.mkdirs();
        Files.write(new File(skin, "skin.xml").toPath(), "<Skin><SKIN_LOGO value=\"logo.png\"/></Skin>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(skin, "color.xml").toPath(), "<SkinColor><globalStyleFormat.arrow value=\"0x336699\"/></SkinColor>".getBytes(StandardCharsets.UTF_8));
        try (TunnelClient web = new TunnelClient()) {
            web.send(ChatSessionTest.INIT);
            web.expect("Init");
            web.send("<IC s=\"webskin\"/>");
            XmlNode ic = web.expect("IC");
            assertEquals("default", ic.getChild("fc").getChild("a7").getAttribute("g8").getValue()); // client.xml settings
            assertEquals("logo.png", ic.getChild("s").getChild("a1").getAttribute("f6").getValue()); // skin.xml
            assertEquals("0x336699", ic.getChild("sc").getChild("a1").getAttribute("value").getValue()); // color.xml

            web.send("<IL/>");
            assertEquals("Default Room", web.expect("IL").getChild("RoomList").getChild("room").getAttribute("name").getValue());
            web.send("<CU/>");
            XmlNode count = web.expect("CU").getChild("room");
            // Compared with the room's live count, since the number of users depends on what else
            // is connected.
            assertEquals(String.valueOf(ChatGroup3.findGroup("default").findRoom(count.getAttribute("id").getValue()).countActiveUsers()),
                    count.getAttribute("count").getValue());
        } finally {
            ServerFixture.deleteTree(skin.getParentFile());
        }
    }

    @Test
    public void moveReachesVisualAvatarRoom() throws Exception {
        ServerFixture.start();
        ChatGroup3 group = ChatGroup3.findGroup("default");
        // Both switches are saved here and set back in the finally.
        boolean vac = group.getVisualAvatarChat().isEnabled();
        boolean roomVac = group.findRoom("1").getVisualAvatarChatRoom().isEnabled();
        group.getVisualAvatarChat().setEnabled(true);
        group.findRoom("1").getVisualAvatarChatRoom().setEnabled(true);
        try (TunnelClient web = new TunnelClient(); TestClient tcp = ServerFixture.connect()) {
            tcp.send(INIT_VG);
            tcp.expect("Init");
            tcp.send("<Login userid=\"avtcp\" password=\"\" nickname=\"avtcp\"/>");
            tcp.expect("Login");
            tcp.send("<Enter room=\"1\"/>");
            tcp.expect("Enter");
            web.send(INIT_VG);
            web.expect("Init");
            web.send("<Login userid=\"avweb\" password=\"\" nickname=\"avweb\"/>");
            web.expect("Login");
            web.send("<Enter room=\"1\"/>");
            web.expect("Enter");

            // The id sent is "someone", yet the TCP client receives the sender's own id, avweb.
            web.send("<M id=\"someone\" ps=\"10,20\"/>");
            XmlNode move = tcp.expect("M");
            assertEquals("avweb", move.getAttribute("id").getValue());
            assertEquals("10,20", move.getAttribute("ps").getValue());
            web.send("<QuitRoom/>");
            tcp.expect("RoomQuitUser");
            // a user in no room is refused and closed
            try (TestClient roomless = ServerFixture.login("avnone", "")) {
                roomless.send("<M id=\"avnone\" ps=\"1,2\"/>");
                // A user in no room gets Close code 13.
                assertEquals("13", roomless.expect("Close").getAttribute("code").getValue());
                assertTrue(roomless.waitClosed(2000));
            }
        } finally {
            group.findRoom("1").getVisualAvatarChatRoom().setEnabled(roomVac);
            group.getVisualAvatarChat().setEnabled(vac);
        }
    }

    /** Info answers a connection before its Init; only Init accepts an HTTP connection, so Info is a socket key. */
    @Test
    public void infoAnswersNewConnection() throws Exception {
        XmlNode info = ServerFixture.request("<Info/>", "Info");
        // lv follows the fixture.mode system property, 1 when unset.
        assertEquals(String.valueOf(Integer.getInteger("fixture.mode", 1)), info.getAttribute("lv").getValue());
        assertNotNull(info.getAttribute("ut"));
    }
}
