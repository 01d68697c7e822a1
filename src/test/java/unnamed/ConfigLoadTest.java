package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;

import com.alsara.jchat.ServerBootstrap;

/**
 * ServerBootstrap.loadConfig on copies of the shipped fcserver.xml, and the start of the shipped
 * default group. Each load is undone by loading the running server's file again.
 */
public class ConfigLoadTest {

    /** Loads xml as the configuration file; returns the file as loadConfig saved it. */
    static String load(String xml) throws Exception {
        // A fresh temp file is used for each load. loadConfig may rewrite it, so the file is read
        // back afterwards.
        File file = File.createTempFile("fcserver", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // loadConfig reads this static path; finally restores the running server's path.
        ServerBootstrap.serverConfigPath = file.getPath();
        ServerBootstrap.loadConfig();
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void loadsShippedFileAndItsRules() throws Exception {
        ServerFixture.start();
        String path = ServerBootstrap.serverConfigPath;
        // Loading sets the JVM default time zone, so the old zone is kept to restore it.
        TimeZone zone = TimeZone.getDefault();
        String shipped = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        try {
            load(shipped);
            assertEquals(10000, ServerBootstrap.maxConnection);
            assertEquals(30, ServerBootstrap.userConnectionTimeout);
            assertEquals("data", ServerBootstrap.dataPath);
            assertFalse("RTMP ships off", ServerBootstrap.rtmpEnabled);
            assertEquals("GMT", ServerBootstrap.timeZoneId);

            // The Java literal yields documentRoot="..\web\" in the file. The loader turns the
            // separators into the platform's and drops the trailing one.
            String saved = load(shipped.replaceFirst("documentRoot=\"[^\"]*\"", "documentRoot=\"..\\\\web\\\\\"")
                    .replace("<time-zone>0<", "<time-zone>20<")
                    .replaceAll("(?s)<red5-media-server.*</red5-media-server>", ""));
            assertEquals(".." + File.separator + "web", ServerBootstrap.documentRoot);
            assertTrue(saved, saved.contains("documentRoot=\"" + ServerBootstrap.documentRoot + "\""));
            // An offset of 20 is held at the top of the range, +13, and the JVM default zone
            // follows it.
            assertEquals("GMT+13", ServerBootstrap.timeZoneId);
            assertEquals(13, TimeZone.getDefault().getRawOffset() / 3600000);
            // With the media section removed, loadConfig writes it back with RTMP off on port
            // 1935.
            assertTrue("the media section is added", saved.contains("<red5-media-server application=\"chat\""));
            assertTrue(saved, saved.contains("<rtmp-server ip=\"*\" port=\"1935\" enable=\"Off\""));

            load(shipped.replace("<time-zone>0<", "<time-zone>-15<"));
            // An offset of -15 is held at the bottom of the range, -12.
            assertEquals("GMT-12", ServerBootstrap.timeZoneId);
        } finally {
            // Reloading the running server's file undoes every setting made by the test loads.
            ServerBootstrap.serverConfigPath = path;
            ServerBootstrap.loadConfig();
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void defaultGroupRunsWithItsDefaultRoom() throws Exception {
        ServerFixture.start();
        ChatGroup3 group = ChatGroup3.findGroup("default");
        assertNotNull("the start registers the default group", group);
        assertEquals("Default Room", group.findRoom("1").getName());
        // Starting a group that already runs must keep its registered instance.
        GroupChecker.startGroup("default", ServerBootstrap.groupsPath, ServerBootstrap.clientPath);
        assertSame("a running group is left as it is", group, ChatGroup3.findGroup("default"));
    }
}
