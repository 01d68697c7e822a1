package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.alsara.jchat.ServerBootstrap;

/**
 * AddAdmin, RequestAdminList, ChangeAdminPwd and RemoveAdmin, saved in the group's server.xml;
 * the admin consoles (chatmode 4) are told of an added or removed admin.
 */
public class AdminAccountTest {

    /**
     * The group file the test reads back to check what was stored.
     */
    static final String SERVER_XML = "etc/groups/default/server.xml";

    @Test
    public void adminsAreAddedChangedAndRemoved() throws Exception {
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD, 4);
                TestClient console = ServerFixture.login("adminwatcher", "", 4)) {
            try {
                admin.send("<AddAdmin id=\"deputy\" pwd=\"pw1\"/>");
                assertEquals("0", admin.expect("AddAdmin").getChild("result").getText());
                XmlNode told = console.expect("AddAdmin");
                assertEquals("deputy", told.getChild("id").getText());
                // The notice to consoles must not carry the password.
                assertFalse("the new admin's password", told.toString().contains("pw1"));
                // server.xml holds the lowercased md5Digest result of the password, never the
                // plain text.
                String pw1 = ServerBootstrap.md5Digest.encrypt("pw1").toLowerCase();
                assertTrue(AdminRoomTest.read(SERVER_XML).contains("<user name=\"deputy\" passwd=\"" + pw1 + "\""));
                // Names compare without case, so "Deputy" counts as the existing admin.
                admin.send("<AddAdmin id=\"Deputy\" pwd=\"pw1\"/>");
                assertEquals("already an admin", "1", admin.expect("AddAdmin").getChild("result").getText());
                admin.send("<RemoveAdmin id=\"boss\"/>");
                assertEquals("not oneself", "2", admin.expect("RemoveAdmin").getChild("result").getText());
                admin.send("<RequestAdminList/>");
                assertTrue(admin.expect("RequestAdminList").toString().contains("<u id=\"deputy\"/>"));

                admin.send("<ChangeAdminPwd id=\"deputy\" newpwd=\"pw2\"/>");
                assertEquals("0", admin.expect("ChangeAdminPwd").getChild("result").getText());
                String pw2 = ServerBootstrap.md5Digest.encrypt("pw2").toLowerCase();
                assertTrue(AdminRoomTest.read(SERVER_XML).contains("<user name=\"deputy\" passwd=\"" + pw2 + "\""));
                // Logs in with the new password, both to check the change and to be put out on
                // removal.
                TestClient deputy = ServerFixture.login("deputy", "pw2");

                admin.send("<RemoveAdmin id=\"deputy\"/>");
                assertEquals("0", console.expect("RemoveAdmin").getChild("result").getText());
                // An online admin who is removed is closed with code 11.
                assertEquals("11", deputy.expect("Close").getChild("code").getText());
                assertTrue(deputy.waitClosed(5000));
                assertFalse(AdminRoomTest.read(SERVER_XML).contains("deputy"));
            } finally {
                // Runs even after a failed assert, so a rerun does not start with deputy already
                // present.
                admin.send("<RemoveAdmin id=\"deputy\"/>");
            }
        }
    }
}
