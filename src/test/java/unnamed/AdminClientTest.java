package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * EditLang (a language file of the group), ChangeLang and ECX (the group's client.xml), which the
 * clients read with IC.
 */
public class AdminClientTest {

    static final String CLIENT_XML = "etc/groups/default/client.xml";

    @Test
    public void languageAndClientSettingsAreSaved() throws Exception {
        ServerFixture.start();
        File lang = new File("etc/groups/default/language/xx.xml");
        lang.getParentFile().mkdirs();
        // The test writes its own language file xx so EditLang has a file to edit; the finally
        // deletes this whole language folder again.
        Files.write(lang.toPath(), "<lang><MAIN><HELLO value=\"Hello\"/></MAIN></lang>".getBytes(StandardCharsets.UTF_8));
        ChatGroup3 group = ChatGroup3.findGroup("default");
        // Kept so the finally can put the group's remote-controller flag back to what it was
        // before the test set it.
        boolean remote = group.isRemoteControllerEnabled();
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient user = ServerFixture.login("clientwatcher", "")) {
            try {
                admin.send("<EditLang n=\"xx\"><MAIN><HELLO value=\"Hi there\"/></MAIN></EditLang>");
                assertEquals("0", admin.expect("EditLang").getChild("r").getText());
                // The check expects the saved form of the element, with a space before "/>", not
                // the text that was sent.
                assertTrue(AdminRoomTest.read(lang.getPath()).contains("<HELLO value=\"Hi there\" />"));

                // with the remote-controller module on and no robot connected
                group.setRemoteControllerEnabled(true);
                admin.send("<ChangeLang l=\"xx\"/>");
                assertEquals("0", admin.expect("ChangeLang").getChild("r").getText());
                admin.send("<ECX><a7 g8=\"blue\"/><h5 g8=\"300\"/></ECX>");
                assertEquals("0", admin.expect("ECX").getChild("r").getText());
                String xml = AdminRoomTest.read(CLIENT_XML);
                assertTrue(xml.contains("<language value=\"xx\" />") && xml.contains("<skin value=\"blue\" />"));
                try (TestClient late = ServerFixture.connect()) {
                    late.send(ChatSessionTest.INIT);
                    // A client that connects after ECX must already get the new h5 value (300) in
                    // its Init, without a restart.
                    assertEquals("applied at once", "300", late.expect("Init").getAttribute("mml").getValue());
                }
                user.send("<IC t=\"1\"/>");
                XmlNode config = user.expect("IC").getChild("fc");
                // IC answers with the saved client settings: a6 holds the language set by
                // ChangeLang and a7 the value set by ECX.
                assertEquals("xx", config.getChild("a6").getChild("g8").getText());
                assertEquals("blue", config.getChild("a7").getChild("g8").getText());
            } finally {
                // The undo also goes through ECX and sets a6 back to "*", so the check after the
                // try shows that the restore was saved.
                admin.send("<ECX><a7 g8=\"default\"/><a6 g8=\"*\"/><h5 g8=\"256\"/></ECX>");
                assertEquals("0", admin.expect("ECX").getChild("r").getText());
                group.setRemoteControllerEnabled(remote);
                ServerFixture.deleteTree(lang.getParentFile());
            }
            assertTrue(AdminRoomTest.read(CLIENT_XML).contains("<language value=\"*\" />"));
        }
    }
}
