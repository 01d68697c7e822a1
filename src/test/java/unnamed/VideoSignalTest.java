package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

/**
 * Audio/video signalling between two users of a room, with the settings of EditAV.
 */
public class VideoSignalTest {

    /**
     * Everything off. It is sent in finally, and the test edits it with string replace, so the
     * attribute order must stay as it is.
     */
    static final String AV_OFF = "<EditAV a=\"0\" v=\"0\" nr=\"0\" anr=\"0\" csoa=\"1\" mnr=\"0\" csom=\"1\" mw=\"5\" ar=\"*\" ag=\"0\"/>";

    @Test
    public void viewerWaitsForConsentAndSettingsAreKept() throws Exception {
        ServerFixture.start();
        ChatGroup3 group = ChatGroup3.findGroup("default");
        // Kept to be restored in finally. A licence with av=1 is needed for the AV settings to
        // take effect.
        LicenseFileWriter licence = group.getGateway();
        Properties p = new Properties();
        p.setProperty("av", "1");
        group.setGateway(ServerFixture.licence(p));
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient a = ServerFixture.connect(); TestClient b = ServerFixture.connect()) {
            // Turns on audio, video, nr and ag.
            admin.send(AV_OFF.replace("a=\"0\" v=\"0\" nr=\"0\"", "a=\"1\" v=\"1\" nr=\"1\"").replace("ag=\"0\"", "ag=\"1\""));
            assertEquals("0", admin.expect("EditAV").getAttribute("result").getValue());
            // nr is saved to the server XML as needRequest="On".
            assertTrue(new String(Files.readAllBytes(Paths.get(group.getServerXmlPath())), "UTF-8").contains("needRequest=\"On\""));
            a.send(ChatSessionTest.INIT);
            XmlNode init = a.expect("Init");
            assertEquals("1", init.getAttribute("nr").getValue());
            assertEquals("1", init.getAttribute("ag").getValue());

            a.send("<Login userid=\"avOwner\" password=\"\" nickname=\"avOwner\"/>");
            a.expect("Login");
            assertEquals("0", ChatSessionTest.login(b, "avViewer").getAttribute("result").getValue());
            a.send("<Enter room=\"1\"/>");
            a.expect("Enter");
            b.send("<Enter room=\"1\"/>");
            b.expect("Enter");

            a.send("<AVAction a=\"0\" avid=\"3\"/>");
            assertEquals("avOwner", b.expect("AVAction").getAttribute("u").getValue());
            b.send("<RequestVideo n=\"avOwner\"/>");
            assertEquals("avViewer", a.expect("RequestVideo").getAttribute("n").getValue());
            // With nr on, the viewer gets no answer until the owner replies.
            assertNull("the viewer waits for the owner's answer", b.poll("ResponseVideo", 300));
            a.send("<ResponseVideo n=\"avViewer\" r=\"0\"/>");
            XmlNode answer = b.expect("ResponseVideo");
            assertEquals("avOwner", answer.getAttribute("n").getValue());
            assertEquals("0", answer.getAttribute("r").getValue());
            a.send("<RequestMyVideoList/>");
            // The viewer is now in the owner's video list.
            assertEquals("avViewer", a.expect("RequestMyVideoList").getChild("User").getText());

            // a connection that passed Init but did not log in is closed, and its request is not carried out
            for (String request : new String[] { "<QuitVideo vn=\"avOwner\" cn=\"avViewer\"/>", "<RemoveVideoUser n=\"avViewer\"/>" }) {
                try (TestClient stranger = ServerFixture.connect()) {
                    stranger.send(ChatSessionTest.INIT);
                    stranger.expect("Init");
                    stranger.send(request);
                    assertTrue(stranger.waitClosed(2000));
                    // A timeout of 0 checks only what has already arrived.
                    assertNull(stranger.poll("RemoveVideoUser", 0));
                }
            }
            // Neither stranger's request reached the owner.
            assertNull(a.poll("QuitVideo", 300));
            b.send("<QuitVideo vn=\"avOwner\" cn=\"avViewer\"/>");
            assertEquals("avViewer", a.expect("QuitVideo").getAttribute("n").getValue());
            a.send("<RemoveVideoUser n=\"avViewer\"/>");
            // r=1: after QuitVideo the viewer is no longer in the list. It is admitted again
            // before the next removal.
            assertEquals("1", a.expect("RemoveVideoUser").getAttribute("r").getValue());
            a.send("<ResponseVideo n=\"avViewer\" r=\"0\"/>");
            b.expect("ResponseVideo");
            a.send("<RemoveVideoUser n=\"avViewer\"/>");
            assertEquals("0", a.expect("RemoveVideoUser").getAttribute("r").getValue());
            // The removed viewer is told who removed it in vn.
            assertEquals("avOwner", b.expect("RemoveVideoUser").getAttribute("vn").getValue());
        } finally {
            // The try's admin is already closed when finally runs, so a new admin logs in.
            try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
                admin.send(AV_OFF);
                admin.expect("EditAV");
            }
            group.setGateway(licence);
        }
    }
}
