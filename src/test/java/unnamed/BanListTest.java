package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The group's ban lists (AccessListManager over the data store's ban_ip.txt and ban_user.txt),
 * changed as BanIpHandler and BanUserHandler do it.
 */
public class BanListTest {

    @BeforeClass
    public static void start() throws Exception {
        ServerFixture.start();
    }

    private static String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File("data/default/" + name).toPath()), "UTF-8");
    }

    /** A banned address is refused at Init; the ban is kept in ban_ip.txt and read back by a reload. */
    @Test
    public void bannedIpIsRefused() throws Exception {
        AccessListManager bans = ChatGroup3.findGroup("default").getBaseListManager();
        assertEquals(0, bans.countMatches("127.0.0.1"));
        try (TestClient c = ServerFixture.connect()) {
            assertEquals("already banned", 1, bans.countMatches("127.0.0.1"));
            assertTrue(file("ban_ip.txt").contains("127.0.0.1"));
            c.send(ChatSessionTest.INIT);
            assertEquals("3", c.expect("Close").getAttribute("code").getValue());
            assertTrue(c.waitClosed(5000));

            AccessListManager reloaded = new AccessListManager(ChatGroup3.findGroup("default").getMonitorRegistry());
            reloaded.reload();
            assertTrue(reloaded.matchesRange("127.0.0.1"));
            assertFalse(reloaded.matchesRange("127.0.0.2"));
        } finally {
            assertEquals(0, bans.countSuffix("127.0.0.1"));
        }
        assertEquals("not banned", 3, bans.countSuffix("127.0.0.1"));
        assertFalse(file("ban_ip.txt").contains("127.0.0.1"));
        try (TestClient c = ServerFixture.connect()) {
            c.send(ChatSessionTest.INIT);
            c.expect("Init");
        }
    }

    /** A range is kept low|high whichever end comes first, and matches the addresses between. */
    @Test
    public void bannedRangeMatchesBetweenItsEnds() throws Exception {
        AccessListManager bans = new AccessListManager(ChatGroup3.findGroup("default").getMonitorRegistry());
        bans.addWord(bans.pickPair("10.0.0.9", "10.0.0.1"));
        assertArrayEquals(new String[] { "10.0.0.1|10.0.0.9" }, bans.getWords());
        assertTrue(bans.matchesRange("10.0.0.5"));
        assertFalse(bans.matchesRange("10.0.0.10"));
    }

    /**
     * A banned name is refused to a guest and as a nickname; the ban is kept in ban_user.txt and
     * read back by a reload.
     */
    @Test
    public void bannedNameIsRefused() throws Exception {
        ChatGroup3 group = ChatGroup3.findGroup("default");
        AccessListManager bans = group.getBaseListManager();
        assertEquals(0, bans.countExact("bl_mallory"));
        try (TestClient c = ServerFixture.login("bl_mallory", "")) {
            assertEquals("already banned", 1, bans.countExact("BL_Mallory"));
            assertTrue(file("ban_user.txt").contains("BL_MALLORY"));
            BuddySession user = group.findUserByName("bl_mallory1");
            assertNotNull("the guest gets another name", user);
            assertNull(group.findUserByNick("bl_mallory"));
            assertEquals(2, group.validateName("bl_mallory", user.getName(), user.profile.getNickname()));

            AccessListManager reloaded = new AccessListManager(group.getMonitorRegistry());
            reloaded.reload();
            assertTrue(reloaded.containsUpperWord("bl_mallory"));
        } finally {
            assertEquals(0, bans.countPrefix("bl_mallory"));
        }
        assertEquals("not banned", 3, bans.countPrefix("bl_mallory"));
        assertFalse(file("ban_user.txt").contains("BL_MALLORY"));
    }
}
