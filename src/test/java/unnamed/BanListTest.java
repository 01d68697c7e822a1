package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The group's ban lists (AccessListManager over the data store's ban_ip.txt and ban_user.txt),
 * changed as BanIpHandler and BanUserHandler and consulted as ConnectionInitHandler and the name
 * check do it. The refusals over TCP are AdminBanTest's.
 */
public class BanListTest {

    private static String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File("data/default/" + name).toPath()), "UTF-8");
    }

    /** A banned address and a banned name are refused, kept in their files and read back by a reload. */
    @Test
    public void bansAreRefusedAndSurviveAReload() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        AccessListManager bans = group.getBaseListManager();
        assertEquals(0, bans.countMatches("10.1.2.3"));
        assertEquals(0, bans.countExact("bl_mallory"));
        try {
            assertEquals("already banned", 1, bans.countMatches("10.1.2.3"));
            assertEquals("already banned", 1, bans.countExact("BL_Mallory"));
            assertTrue(bans.matchesRange("10.1.2.3"));
            assertFalse(bans.matchesRange("10.1.2.4"));
            assertEquals(2, group.validateName("bl_mallory", "someone", "someone"));
            assertTrue(file("ban_ip.txt").contains("10.1.2.3"));
            assertTrue(file("ban_user.txt").contains("BL_MALLORY"));

            AccessListManager reloaded = new AccessListManager(group.getMonitorRegistry());
            reloaded.reload();
            assertTrue(reloaded.matchesRange("10.1.2.3"));
            assertTrue(reloaded.containsUpperWord("bl_mallory"));
        } finally {
            assertEquals(0, bans.countSuffix("10.1.2.3"));
            assertEquals(0, bans.countPrefix("bl_mallory"));
        }
        assertEquals("not banned", 3, bans.countSuffix("10.1.2.3"));
        assertEquals("not banned", 3, bans.countPrefix("bl_mallory"));
        assertFalse(file("ban_ip.txt").contains("10.1.2.3"));
        assertFalse(file("ban_user.txt").contains("BL_MALLORY"));
        assertEquals(1, group.validateName("bl_mallory", "someone", "someone"));
    }
}
