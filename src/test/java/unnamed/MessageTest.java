package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.alsara.jchat.ServerBootstrap;

/**
 * Public and private TalkMsg: the filter words, the talk style, the message logs and
 * ClosePrivateWindow.
 */
public class MessageTest {

    /** The text of the files under dir, waiting up to 5 s for it to contain text. */
    static String waitForLog(File dir, String text) throws Exception {
        StringBuilder all = new StringBuilder();
        // Up to 50 rounds of 100 ms, about 5 s. All files are read again each round, since lines
        // may still be coming in.
        for (int i = 0; i < 50 && all.indexOf(text) < 0; i++) {
            Thread.sleep(100);
            all.setLength(0);
            // Log files lie one level down, in a folder per room. listFiles gives null while a
            // directory does not exist yet.
            File[] rooms = dir.listFiles();
            for (int r = 0; rooms != null && r < rooms.length; r++) {
                File[] files = rooms[r].listFiles();
                for (int f = 0; files != null && f < files.length; f++) {
                    all.append(new String(Files.readAllBytes(files[f].toPath()), "UTF-8"));
                }
            }
        }
        return all.toString();
    }

    @Test
    public void talkFilteredStyledAndLogged() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        // The group's settings are saved here and restored in the finally block, so other tests
        // see them unchanged.
        String wildcard = group.getFilterReplacement();
        StringBuffer words = group.getFilterPattern();
        String publicPath = group.getPublicLogPath();
        String privatePath = group.getManagerPath();
        boolean publicLog = group.isPublicLogEnabled();
        boolean privateLog = group.isPrivateLogEnabled();
        File publicDir = new File("logs/ms_public");
        File privateDir = new File("logs/ms_private");
        String id = null;
        try (TestClient a = RegisterLoginTest.init(); TestClient b = ServerFixture.login("ms_bob", "")) {
            group.setFilterReplacement("#");
            // "darn" also matches "DARN". The "#" that replaces it arrives URL-encoded as %23 in
            // the msg attribute, next to the %20 spaces.
            group.setFilterPattern(new StringBuffer("darn"));
            group.setPublicLogPath(publicDir.getAbsolutePath());
            group.setManagerPath(privateDir.getAbsolutePath());
            group.setPublicLogEnabled(true);
            group.setPrivateLogEnabled(true);

            a.ask("<Register user=\"ms_amy\" passwd=\"pw\" email=\"\"/>", "Register");
            assertEquals("0", RegisterLoginTest.login(a, "ms_amy", "pw"));
            id = attr(a.ask("<AddRoom name=\"ms_room\" desc=\"d\" max=\"10\"/>", "AddRoom"), "id");
            a.ask("<Enter room=\"" + id + "\"/>", "Enter");
            b.ask("<Enter room=\"" + id + "\"/>", "Enter");

            Thread.sleep(250);
            // b="1" and color="ff0000" are the talk style that is checked again after the next
            // login.
            a.send("<TalkMsg msg=\"oh%20DARN%20it\" b=\"1\" color=\"ff0000\"/>");
            XmlNode talk = b.expect("TalkMsg");
            assertEquals("oh%20%23%20it", attr(talk, "msg"));
            assertEquals("1", attr(talk, "b"));
            assertEquals("ms_amy", attr(talk, "owner_uid"));
            Thread.sleep(250);
            a.send("<TalkMsg msg=\"psst\" dest_uid=\"ms_bob\" p=\"1\"/>");
            assertEquals("1", attr(b.expect("TalkMsg"), "p"));
            a.send("<ClosePrivateWindow dest_uid=\"ms_bob\"/>");
            assertEquals("ms_amy", attr(b.expect("ClosePrivateWindow"), "owner_uid"));

            // the fields of a line: one cell each in the HTML logs, separated by a space in the text logs
            String publicText = waitForLog(publicDir, "oh DARN it");
            // The public log holds the unfiltered, decoded text.
            assertTrue(publicText, publicText.contains("<td>ms_amy says: oh DARN it</td>"));
            assertTrue(waitForLog(privateDir, "psst").contains("to ms_bob(private)"));
            // The group's own log lies under data/default.
            String groupLog = waitForLog(new File("data/default"), "register user :ms_amy - REGISTER_SUCCESS 2");
            assertTrue(groupLog.contains("register user :ms_amy - REGISTER_SUCCESS 2"));
            // ServerBootstrap.logFieldSeparator appears in neither log.
            assertFalse(publicText.contains(ServerBootstrap.logFieldSeparator) || groupLog.contains(ServerBootstrap.logFieldSeparator));

            // the talk style is kept with the user's profile
            a.ask("<Logout/>", "Logout");
            try (TestClient again = RegisterLoginTest.init()) {
                // A fresh connection logging in again gets back the style of the last message
                // sent.
                XmlNode style = again.ask("<Login userid=\"ms_amy\" password=\"pw\" nickname=\"ms_amy\"/>", "Login")
                        .getChild("UserInfo").getChild("TalkStyle");
                assertEquals("1", attr(style, "b"));
                assertEquals("ff0000", attr(style, "color"));
            }
        } finally {
            group.setFilterReplacement(wildcard);
            group.setFilterPattern(words);
            group.setPublicLogPath(publicPath);
            group.setManagerPath(privatePath);
            group.setPublicLogEnabled(publicLog);
            group.setPrivateLogEnabled(privateLog);
            if (id != null) {
                group.removeRoom(id);
            }
        }
    }
}
