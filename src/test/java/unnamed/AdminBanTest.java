package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * BanUser and BanIP with their unbans and lists: the banned user is put out and refused at the
 * next login, and the ban is kept in data/default/ban_user.txt or ban_ip.txt, which the group's
 * ban list reads at its start.
 */
public class AdminBanTest {

    @Test
    public void bannedUserIsPutOutAndRefusedItsName() throws Exception {
        // The victim logs in first, so there is a session for the ban to put out.
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient victim = ServerFixture.login("banvictim", "")) {
            try {
                admin.send("<BanUser user=\"banvictim\"/>");
                assertEquals("0", admin.expect("BanUser").getChild("result").getText());
                assertEquals("kick", victim.expect("Close").getChild("code").getText());
                assertTrue(victim.waitClosed(5000));
                // Names come back upper-cased (see the list below), so the file is checked in
                // upper case.
                assertTrue(AdminRoomTest.read("data/default/ban_user.txt").toUpperCase().contains("BANVICTIM"));
                // A fresh list reads the files, which shows the ban would survive a restart.
                assertTrue(reloaded().containsUpperWord("banvictim"));
                // Name matching ignores case, so this counts as already banned.
                admin.send("<BanUser user=\"BanVictim\"/>");
                assertEquals("already banned", "1", admin.expect("BanUser").getChild("result").getText());
                admin.send("<RequestBanUserList/>");
                assertEquals("BANVICTIM", admin.expect("RequestBanUserList").getChild("user").getText());
                try (TestClient again = ServerFixture.connect()) {
                    // The login goes through, but the banned name is not given; the userid
                    // differs.
                    assertNotEquals("banvictim", ChatSessionTest.login(again, "banvictim").getChild("userid").getText());
                }
            } finally {
                // Unbans in finally so a failed assert leaves no ban behind. 4 is the unban
                // success code.
                admin.send("<BanUser user=\"banvictim\" action=\"1\"/>");
                assertEquals("4", admin.expect("BanUser").getChild("result").getText());
            }
            assertFalse(AdminRoomTest.read("data/default/ban_user.txt").toUpperCase().contains("BANVICTIM"));
            admin.send("<BanUser user=\"banvictim\" action=\"1\"/>");
            assertEquals("not in the list", "3", admin.expect("BanUser").getChild("result").getText());
            try (TestClient again = ServerFixture.connect()) {
                // After the unban, the name is given again.
                assertEquals("banvictim", ChatSessionTest.login(again, "banvictim").getChild("userid").getText());
            }
        }
    }

    /** Every test client comes from 127.0.0.1; the admin is not put out. */
    @Test
    public void bannedIpIsPutOutAndRefusedAtInit() throws Exception {
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient victim = ServerFixture.login("ipvictim", "")) {
            try {
                admin.send("<BanIP ip=\"127.0.0.1\"/>");
                assertEquals("0", admin.expect("BanIP").getChild("result").getText());
                assertEquals("kick", victim.expect("Close").getChild("code").getText());
                assertTrue(victim.waitClosed(5000));
                assertTrue(AdminRoomTest.read("data/default/ban_ip.txt").contains("127.0.0.1"));
                assertTrue(reloaded().matchesRange("127.0.0.1"));
                assertRefused();
                admin.send("<RequestBanIpSec/>");
                assertEquals("127.0.0.1", admin.expect("RequestBanIpSec").getChild("IpSec").getText());
                admin.send("<BanIP ip=\"127.0.0.1\" action=\"1\"/>");
                assertEquals("4", admin.expect("BanIP").getChild("result").getText());

                // An ipt that is not an address gives 2 and bans nothing.
                admin.send("<BanIP ipf=\"127.0.0.0\" ipt=\"127.0.0.x\"/>");
                assertEquals("bad range", "2", admin.expect("BanIP").getChild("result").getText());
                admin.send("<BanIP ipf=\"127.0.0.0\" ipt=\"127.0.0.9\"/>");
                assertEquals("0", admin.expect("BanIP").getChild("result").getText());
                assertRefused();
                admin.send("<RequestBanIpSec/>");
                // A range is listed as from|to.
                assertEquals("127.0.0.0|127.0.0.9", admin.expect("RequestBanIpSec").getChild("IpSec").getText());
            } finally {
                admin.send("<BanIP ip=\"127.0.0.1\" action=\"1\"/>");
                // The single address was already unbanned above, so the first reply is read but
                // not checked. Removing the range must answer 4.
                admin.send("<BanIP ipf=\"127.0.0.0\" ipt=\"127.0.0.9\" action=\"1\"/>");
                admin.expect("BanIP");
                assertEquals("4", admin.expect("BanIP").getChild("result").getText());
            }
            assertFalse(AdminRoomTest.read("data/default/ban_ip.txt").contains("127.0.0"));
            try (TestClient again = ServerFixture.connect()) {
                // With both bans gone, a new login from the same address succeeds.
                assertEquals("0", ChatSessionTest.login(again, "ipvictim").getChild("result").getText());
            }
        }
    }

    /** The ban lists as a starting group reads them from its files. */
    private static AccessListManager reloaded() throws Exception {
        // Built on the running group's registry but reloaded from the files, as at group start.
        AccessListManager bans = new AccessListManager(ServerFixture.group().getMonitorRegistry());
        bans.reload();
        return bans;
    }

    /**
     * A refused connection gets Close code 3 and no Init reply.
     */
    private static void assertRefused() throws Exception {
        try (TestClient refused = ServerFixture.connect()) {
            refused.send(ChatSessionTest.INIT);
            assertEquals("3", refused.expect("Close").getChild("code").getText());
            // Waits 200 ms to show that no Init follows the Close.
            assertNull(refused.poll("Init", 200));
        }
    }
}
