package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The group checker, run as the README says: com.alsara.jchat.CheckGroups in the folder that
 * holds etc/, here a copy with a good and a broken group.
 */
public class HostingCheckGroupsTest {

    @Test
    public void reportsGoodAndBrokenGroups() throws Exception {
        // This temp folder is laid out like the install: etc/groups/<name>/ holding copies of the
        // default group's two files.
        File dir = Files.createTempDirectory("groups").toFile();
        for (String g : new String[] { "good", "broken" }) {
            File folder = new File(dir, "etc/groups/" + g);
            folder.mkdirs();
            for (String f : new String[] { "server.xml", "client.xml" }) {
                Files.copy(new File("etc/groups/default/" + f).toPath(), new File(folder, f).toPath());
            }
        }
        // The broken group's server.xml has an unclosed max-connection element.
        Files.write(new File(dir, "etc/groups/broken/server.xml").toPath(), "<Group><max-connection>0</Group>".getBytes(StandardCharsets.UTF_8));
        // Surefire puts the test classpath in this property; java.class.path is the fallback
        // otherwise.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The checker runs in a separate JVM started in dir, because it looks for etc/ in its
        // working folder.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
                "com.alsara.jchat.CheckGroups").directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is 0 even with a broken group; errors are only reported in the output.
        assertEquals(0, p.waitFor());
        assertTrue(output, output.contains("Group good -- OK"));
        assertTrue(output, output.contains("Group broken -- Error: "));
        assertTrue(output, output.contains("max-connection"));
        ServerFixture.deleteTree(dir);
    }
}
