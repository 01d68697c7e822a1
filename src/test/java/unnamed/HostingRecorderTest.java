package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The background work of licence mode 3: the traffic recorder and the log cleaner. Their periods
 * stay; the test wakes the product's own thread to make it work at once.
 */
public class HostingRecorderTest {

    static String lastLine(String path) throws Exception {
        List<String> lines = Files.readAllLines(new File(path).toPath());
        // The file must have at least one line; on an empty file get(-1) throws.
        return lines.get(lines.size() - 1);
    }

    @Test
    public void trafficIsRecordedForServerAndGroups() throws Exception {
        // The logged-in client makes the recorded user count at least 1.
        try (TestClient c = ServerFixture.login("tracy", "")) {
            File server = new File("data/traffic.txt");
            for (int i = 0; i < 50 && !server.exists(); i++) {
                Thread.sleep(100); // the first record is written when the recorder starts
            }
            // Waking the recorder writes a new record; the loop waits up to 5 s for the file to
            // grow.
            long size = server.length();
            HostingSuperAdminTest.thread(TrafficRecorder.class).interrupt();
            for (int i = 0; i < 50 && server.length() == size; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(200);
            // A record is the time in milliseconds, the local time with AM or PM, and the user
            // count.
            String[] line = lastLine(server.getPath()).split(",");
            assertEquals(3, line.length);
            assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(line[0])) < 60000);
            assertTrue(line[1].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} [AP]M"));
            assertTrue(Integer.parseInt(line[2]) >= 1);
            // Each group gets its own record too, here the default group's.
            assertTrue(Integer.parseInt(lastLine("data/default/traffic.txt").split(",")[2]) >= 1);
        }
    }

    @Test
    public void oldDatedLogsArePruned() throws Exception {
        ServerFixture.start();
        // The first two are dated logs, one days newer than the other; the third has the same age
        // as the first but is not a dated log.
        File old = new File("logs/serverapi.log.2001-01-01");
        File recent = new File("logs/serverapi.log.2001-01-02");
        File other = new File("logs/notes.log.old");
        try {
            for (File f : new File[] { old, recent, other }) {
                f.createNewFile();
            }
            // 31 days is 2,678,400,000 ms, more than the int maximum of 2,147,483,647, hence the
            // long literal.
            long days31 = 31L * 24 * 60 * 60 * 1000;
            old.setLastModified(System.currentTimeMillis() - days31);
            other.setLastModified(System.currentTimeMillis() - days31);
            HostingSuperAdminTest.thread(LogCleaner.class).interrupt();
            for (int i = 0; i < 50 && old.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse("a dated log older than 30 days", old.exists());
            assertTrue("a recent dated log", recent.exists());
            assertTrue("not a dated log", other.exists());
            // The live log is never pruned.
            assertTrue(new File("logs/serverapi.log").exists());
        } finally {
            recent.delete();
            other.delete();
        }
    }
}
