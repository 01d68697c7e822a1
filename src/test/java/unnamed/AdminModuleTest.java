package unnamed;

import static org.junit.Assert.*;

import java.util.Properties;
import java.util.function.Predicate;

import org.junit.Test;

/**
 * The module commands, one row each: saved in server.xml, changing the group's live flag that the
 * chat jobs read, and refused (result 2) when the group licence lacks the module. The test hands
 * the group a licence of its own and gives the group its licence back at the end.
 */
public class AdminModuleTest {

    /** command, licence key (null: not a licensed module), request, undo request, saved text, live flag */
    private static final Object[][] MODULES = {
        { "EditMC", "mc", "e=\"1\"", "e=\"0\"", "<moderated-chat enable=\"On\" />", (Predicate<ChatGroup3>) ChatGroup3::isModeratedChat },
        { "EditCN", "cn", "e=\"0\"", "e=\"1\"", "<change-nick enable=\"Off\" />", (Predicate<ChatGroup3>) g -> !g.isChangeNickEnabled() },
        { "EditIA", "ia", "e=\"1\"", "e=\"0\"", "<invisible-admin enable=\"On\" />", (Predicate<ChatGroup3>) ChatGroup3::isInvisibleAdmin },
        { "EditEM", "em", "e=\"1\"", "e=\"0\"", "<encrypt-message enable=\"On\" />", (Predicate<ChatGroup3>) ChatGroup3::isEncryptMessageEnabled },
        { "EditEC", "ec", "e=\"1\"", "e=\"0\"", "<event-chat enable=\"On\" />", (Predicate<ChatGroup3>) ChatGroup3::isSpeechAllowed },
        { "EditIT", "t", "el=\"1\" ep=\"0\" uu=\"up\" du=\"\" mus=\"200\" ih=\"200\" iw=\"400\" ag=\"0\" ali=\"0\"",
            "el=\"0\" ep=\"0\" uu=\"\" du=\"\" mus=\"200\" ih=\"200\" iw=\"400\" ag=\"0\" ali=\"0\"",
            "enableLobby=\"On\" enablePrivate=\"Off\" uploadURL=\"up\"", (Predicate<ChatGroup3>) g -> g.isImageLobbyEnabled() && g.getUploadUrl().equals("up") },
        { "EditAV", "av", "a=\"1\" v=\"0\" nr=\"0\" anr=\"0\" csoa=\"1\" mnr=\"0\" csom=\"1\" mw=\"4\" ar=\"*\" ag=\"0\"",
            "a=\"0\" v=\"0\" nr=\"0\" anr=\"0\" csoa=\"1\" mnr=\"0\" csom=\"1\" mw=\"5\" ar=\"*\" ag=\"0\"",
            "<audio-video audio=\"On\" video=\"Off\"", (Predicate<ChatGroup3>) g -> g.isAudioVideoEnabled() && g.getMaxWindow() == 4 },
        { "EditWB", "wb", "e=\"1\" udp=\"00000\" ump=\"00000\" w=\"410\" h=\"300\"", "e=\"0\" udp=\"00000\" ump=\"00000\" w=\"400\" h=\"300\"",
            "<white-board enable=\"On\" userDrawPermission=\"00000\" userModifyPermission=\"00000\" width=\"410\"",
            (Predicate<ChatGroup3>) g -> g.isWhiteBoardEnabled() && g.getWhiteBoardWidth() == 410 },
        { "EditBL", "bl", "e=\"1\"", "e=\"0\"", "<buddy-list enable=\"On\" />", (Predicate<ChatGroup3>) ChatGroup3::isBuddyListEnabled },
        { "EditFMS", "av", "uri=\"rtmp://fms\"", "uri=\"\"", "<flash-media-server targetURI=\"rtmp://fms\" />",
            (Predicate<ChatGroup3>) g -> g.getMediaServerUri().equals("rtmp://fms") },
        { "EditVAC", "vac", "e=\"1\"", "e=\"0\"", "<visual-avatar-chat enable=\"On\"", (Predicate<ChatGroup3>) g -> g.getVisualAvatarChat().isEnabled() },
        { "EditRC", "rc", "e=\"1\"", "e=\"0\"", "<remote-controller enable=\"On\" />", (Predicate<ChatGroup3>) ChatGroup3::isRemoteControllerEnabled },
        { "EditLogoSetting", null, "llurl=\"http://home\" lsrc=\"logo.png\"", "llurl=\"\" lsrc=\"\"", "<logo href=\"http://home\" src=\"logo.png\" />",
            (Predicate<ChatGroup3>) g -> g.getLogoLink().equals("http://home") && g.getLogoSrc().equals("logo.png") },
        { "EditIDB", null, "mode=\"4\"><u>http://127.0.0.1:1/auth?u=%username%</u></EditIDB", "mode=\"0\"",
            "<integrated-other-database>URL</integrated-other-database>", (Predicate<ChatGroup3>) g -> g.getSecurityLevel() == 4 },
    };

    /** A group licence with every module but the one given. */
    private static LicenseFileWriter licence(String without) {
        Properties p = new Properties();
        // Only these keys are set; with without == null every one is "1". EditFMS is checked under
        // "av", the same key as EditAV.
        for (String key : new String[] { "mc", "cn", "ia", "em", "ec", "t", "av", "wb", "bl", "vac", "rc" }) {
            p.setProperty(key, key.equals(without) ? "0" : "1");
        }
        return ServerFixture.licence(p);
    }

    private static String send(TestClient admin, String command, String attributes) throws Exception {
        // Attributes that end with the command name bring their own body, so the tag is closed
        // with ">": "mode=\"4\"><u>…</u></EditIDB" gives "<EditIDB mode=\"4\"><u>…</u></EditIDB>".
        admin.send("<" + command + " " + attributes + (attributes.endsWith(command) ? ">" : "/>"));
        // Module commands report their code in a result child, not in r.
        return admin.expect(command).getChild("result").getText();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void modulesAreSavedAppliedAndRefusedWithoutLicence() throws Exception {
        ServerFixture.start();
        ChatGroup3 group = ChatGroup3.findGroup("default");
        // Saved before any row runs, so the finally can give the group its own licence and auth
        // URL back.
        LicenseFileWriter own = group.getGateway();
        String authUrl = group.getAuthUrl();
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            try {
                // A licence with every module, so each row's request is accepted.
                group.setGateway(licence(null));
                for (Object[] m : MODULES) {
                    String command = (String) m[0];
                    // Each row is applied and then undone before the next row runs, so the rows do
                    // not depend on each other.
                    assertEquals(command, "0", send(admin, command, (String) m[2]));
                    assertTrue(command, AdminRoomTest.read(AdminAccountTest.SERVER_XML).contains((String) m[4]));
                    assertTrue(command, ((Predicate<ChatGroup3>) m[5]).test(group));
                    assertEquals(command, "0", send(admin, command, (String) m[3]));
                    // After the undo request the row's live flag must be false again.
                    assertFalse(command, ((Predicate<ChatGroup3>) m[5]).test(group));
                }
                // The file after all the undos; the refused requests below must leave it
                // unchanged.
                String saved = AdminRoomTest.read(AdminAccountTest.SERVER_XML);
                for (Object[] m : MODULES) {
                    // Rows with no licence key are never refused for the licence, so they are
                    // skipped here.
                    if (m[1] != null) {
                        group.setGateway(licence((String) m[1]));
                        // Result 2 is the refusal, and the live flag must stay as the undo left
                        // it.
                        assertEquals((String) m[0], "2", send(admin, (String) m[0], (String) m[2]));
                        assertFalse((String) m[0], ((Predicate<ChatGroup3>) m[5]).test(group));
                    }
                }
                assertEquals(saved, AdminRoomTest.read(AdminAccountTest.SERVER_XML));
            } finally {
                group.setGateway(own);
                group.setAuthUrl(authUrl);
                // The auth-url element of the loaded document is set as well as the field, so the
                // two agree again.
                group.getDocument().getRootElement().getChild("auth-url").setText(authUrl);
                // Sent after the own licence is back; it resets the mode as the row's undo does,
                // also when the loop stopped between the row's request and its undo.
                send(admin, "EditIDB", "mode=\"0\"");
            }
        }
    }
}
