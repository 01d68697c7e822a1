package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * A registered user's profile, buddy list and talk style are kept in
 * data/&lt;group&gt;/userinfo/&lt;name&gt;.xml from logout to the next login.
 */
public class UserFileTest {

    static final String LOGIN = "<Login userid=\"uf_eve\" password=\"pw1\" nickname=\"uf_eve\"/>";

    /** Changed as NicknameHandler, TalkHandler and NewBuddyHandler do it, then Logout and Login. */
    @Test
    public void userDataSurvivesLogoutAndLogin() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        // 0 means the registration was accepted. The member file is removed in finally.
        assertEquals(0, group.admins.register("uf_eve", "pw1", "eve@example.com"));
        boolean buddyList = group.isBuddyListEnabled();
        // The buddy list must be on for it to be kept. The old value is restored in finally.
        group.setBuddyListEnabled(true);
        try (TestClient c = ServerFixture.login("uf_eve", "pw1")) {
            BuddySession eve = group.findUserByNick("uf_eve");
            // Set on the session objects directly, standing in for what the handlers do.
            eve.profile.setLabel("painter");
            eve.profile.setAvatar(7);
            eve.profile.setStatus("away");
            eve.settings.setBold(1);
            eve.settings.setColor("ff0000");
            eve.settings.setFontSize(16);
            eve.buddyList.getGroup("general").addMember(new UserRecord("uf_fay", "uf_fay", false));
            c.send("<Logout/>");
            c.expect("Logout");
            // The file is written at Logout, before the next Login reads it.
            assertTrue(new File("data/default/userinfo/uf_eve.xml").exists());

            // Logs in again on the same connection after the Logout.
            c.send(LOGIN);
            XmlNode info = c.expect("Login").getChild("UserInfo");
            XmlNode profile = info.getChild("Profile");
            assertEquals("painter", profile.getAttribute("l").getValue());
            assertEquals("7", profile.getAttribute("a").getValue());
            assertEquals("away", profile.getAttribute("s").getValue());
            XmlNode style = info.getChild("TalkStyle");
            assertEquals("1", style.getAttribute("b").getValue());
            assertEquals("ff0000", style.getAttribute("color").getValue());
            assertEquals("16", style.getAttribute("fontSize").getValue());
            // Fetched again, so the check reads the session of the second login.
            eve = group.findUserByNick("uf_eve");
            assertTrue(eve.buddyList.getGroup("general").hasMember("uf_fay"));

            c.send("<DelBuddy bid=\"uf_fay\" gid=\"general\" a=\"1\"/>"); // a=1: from every group
            assertEquals("0", c.expect("DelBuddy").getAttribute("r").getValue());
            // A buddy deleted from every group ends up in "stranger".
            assertTrue(eve.buddyList.getGroup("stranger").hasMember("uf_fay"));
        } finally {
            group.setBuddyListEnabled(buddyList);
            new File("data/default/members/uf_eve").delete();
        }
    }

    /** A guest's data is not saved. */
    @Test
    public void guestIsNotSaved() throws Exception {
        try (TestClient c = ServerFixture.login("uf_gus", "")) {
            ServerFixture.group().findUserByNick("uf_gus").profile.setLabel("guest");
            c.send("<Logout/>");
            c.expect("Logout");
            // A guest's changes leave no file at Logout.
            assertFalse(new File("data/default/userinfo/uf_gus.xml").exists());
        }
    }
}
