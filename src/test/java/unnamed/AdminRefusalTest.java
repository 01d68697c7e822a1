package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Every admin command sent by a user who is not an admin is refused: no success reply, nothing
 * reaches the other users and no file changes.
 */
public class AdminRefusalTest {

    /**
     * Each command as a user who is not an admin would send it; the reply is looked for under the
     * element's name.
     */
    private static final String[] COMMANDS = {
        "<EditRoom roomid=\"1\" desc=\"x\"/>", "<DelRoom id=\"1\"/>", "<SortRooms rl=\"1\"/>",
        "<BanUser user=\"refusalwatcher\"/>", "<BanIP ip=\"127.0.0.1\"/>", "<RequestBanIpSec/>", "<RequestBanUserList/>",
        "<Announcement msg=\"x\"/>", "<AddAdmin id=\"x\" pwd=\"x\"/>", "<RemoveAdmin id=\"boss\"/>",
        "<ChangeAdminPwd id=\"boss\" newpwd=\"x\"/>", "<RequestAdminList/>", "<Param ti=\"2000\"/>",
        "<SetFilterWords><word value=\"x\"/></SetFilterWords>", "<EditMC e=\"1\"/>", "<EditCN e=\"0\"/>", "<EditIA e=\"1\"/>",
        "<EditEM e=\"1\"/>", "<EditEC e=\"1\"/>", "<EditIT el=\"1\" ep=\"1\" uu=\"\" du=\"\" mus=\"1\" ih=\"1\" iw=\"1\" ag=\"1\" ali=\"1\"/>",
        "<EditAV a=\"1\" v=\"1\" nr=\"0\" anr=\"0\" csoa=\"1\" mnr=\"0\" csom=\"1\" mw=\"5\" ar=\"*\" ag=\"0\"/>",
        "<EditWB e=\"1\" udp=\"1\" ump=\"1\" w=\"1\" h=\"1\"/>", "<EditBL e=\"1\"/>", "<EditFMS uri=\"x\"/>", "<EditVAC e=\"1\"/>",
        "<EditRC e=\"1\"/>", "<EditLogoSetting llurl=\"x\"/>", "<EditIDB mode=\"0\"/>",
        "<UpdateRobotMessage enable=\"on\" activerooms=\"*\" interval=\"1\"><message>x</message></UpdateRobotMessage>",
        "<EditLang n=\"en\"/>", "<ChangeLang l=\"en\"/>", "<ECX><a7 g8=\"x\"/></ECX>", "<TAU au=\"http://127.0.0.1:1/\" cs=\"UTF-8\"/>",
    };

    /**
     * Files that the commands would change if they were accepted; all of them must read the same
     * afterwards.
     */
    private static final String[] FILES = { AdminAccountTest.SERVER_XML, AdminClientTest.CLIENT_XML, "data/default/order.xml",
        "data/default/rooms/1.xml" };

    @Test
    public void adminCommandsOfOtherUsersAreRefused() throws Exception {
        try (TestClient user = ServerFixture.login("notanadmin", "");
                TestClient watcher = ServerFixture.login("refusalwatcher", "")) {
            String[] saved = new String[FILES.length];
            for (int i = 0; i < FILES.length; i++) {
                saved[i] = AdminRoomTest.read(FILES[i]);
            }
            // All commands are sent without waiting, since a refused command may get no reply at
            // all; the sleep lets late replies arrive before they are polled with no wait.
            for (String command : COMMANDS) {
                user.send(command);
            }
            Thread.sleep(1000);
            for (String command : COMMANDS) {
                // The name ends at the first space, or at "/" when there is none: "<DelRoom id=…"
                // gives "DelRoom", "<RequestAdminList/>" gives "RequestAdminList".
                XmlNode reply = user.poll(command.substring(1, command.indexOf(command.contains(" ") ? ' ' : '/')), 0);
                // Some replies carry the code in r, others in result; r is tried first.
                XmlNode result = reply == null ? null : reply.getChild(reply.getChild("r") != null ? "r" : "result");
                // Passes for no reply or a non-zero code; a reply with neither child fails.
                assertTrue(command, reply == null || result != null && !"0".equals(result.getText()));
            }
            for (int i = 0; i < FILES.length; i++) {
                assertEquals(FILES[i], saved[i], AdminRoomTest.read(FILES[i]));
            }
            // BanUser names the watcher, so a Close here would mean the ban went through; an
            // Announcement would also have reached it.
            assertNull(watcher.poll("Announcement", 0));
            assertNull(watcher.poll("Close", 0));
            user.send("<Ping/>");
            // The refusals must not end the sender's session: it must still be open 200 ms after a
            // Ping.
            assertFalse(user.waitClosed(200));
        }
    }
}
