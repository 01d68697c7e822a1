package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.alsara.core.util.ZipUtil;
import com.alsara.jchat.ServerBootstrap;

/**
 * The start command on the shipped files ends in the licence check: with no licence file, and
 * with one that does not decode, the process exits with status 1.
 */
public class LicenceRefusalTest {

    /** Runs FCServer in a copy of the shipped etc/; returns its exit status and output. */
    static Object[] start(String licence) throws Exception {
        File dir = Files.createTempDirectory("start").toFile();
        File etc = new File(dir, "etc");
        etc.mkdirs();
        // Only the shipped fcserver.xml is copied, so the child finds a licence file only when one
        // is written below.
        Files.copy(new File("etc/fcserver.xml").toPath(), new File(etc, "fcserver.xml").toPath());
        if (licence != null) {
            Files.write(new File(etc, "license.dat").toPath(), licence.getBytes(StandardCharsets.UTF_8));
        }
        // Under Surefire the test class path is in surefire.test.class.path; otherwise this JVM's
        // own class path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
                "com.alsara.jchat.FCServer").directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, with stderr merged in, so a full pipe cannot stall
        // the child before it exits.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Holds the exit status, the output, and whether the child created etc/random.txt.
        return new Object[] { p.waitFor(), output, new File(etc, "random.txt").exists() };
    }

    @Test
    public void noLicenceFileExits() throws Exception {
        Object[] r = start(null);
        assertEquals(1, r[0]);
        // Without a licence file the child exits before it creates random.txt.
        assertFalse("nothing is written", (Boolean) r[2]);
        assertFalse(((String) r[1]).contains("Starting the tcp server"));
    }

    @Test
    public void undecodableLicenceExits() throws Exception {
        // The licence text only has to fail to decode as a licence.
        Object[] r = start("bm90IGEgbGljZW5jZQ==");
        assertEquals(1, r[0]);
        assertTrue(((String) r[1]).contains(ZipUtil.unzipToString(ServerBootstrap.failureText)));
        assertTrue("the random file is written", (Boolean) r[2]);
    }
}
