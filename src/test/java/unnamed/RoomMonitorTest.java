package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

import com.alsara.jchat.ServerBootstrap;

/**
 * The messenger accounts of a bot that monitor a room, as the admin adds, lists and removes them.
 */
public class RoomMonitorTest {

    /** A group licence that allows the given number of room monitors (0: no limit). */
    static LicenseFileWriter monitorLicence(int limit) {
        Properties p = new Properties();
        p.setProperty("rcl", String.valueOf(limit));
        return ServerFixture.licence(p);
    }

    @Test
    public void monitorsAreAddedLimitedAndRemoved() throws Exception {
        ServerFixture.start();
        ChatGroup3 group = ChatGroup3.findGroup("default");
        LicenseFileWriter licence = group.getGateway();
        boolean remote = group.isRemoteControllerEnabled();
        group.setRemoteControllerEnabled(true);
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            admin.send("<AB a=\"watcher@im\" p=\"pw\"/>");
            String bid = admin.expect("AB").getAttribute("id").getValue();
            admin.send("<AddRoom name=\"Watched Room\" desc=\"\" max=\"10\"/>");
            String rid = admin.expect("AddRoom").getAttribute("id").getValue();
            String armt = "<ARMT rid=\"" + rid + "\" bid=\"" + bid + "\" msgr=\"";
            String roomFile = "data/default/rooms/" + rid + ".xml";
            try {
                admin.send(armt + "one@im\"/>");
                assertEquals("0", admin.expect("ARMT").getAttribute("r").getValue());
                assertTrue(new String(Files.readAllBytes(Paths.get(roomFile)), "UTF-8").contains("botId=\"" + bid + "\""));
                group.setGateway(monitorLicence(group.countRoomEntries()));
                admin.send(armt + "two@im\"/>");
                assertEquals("5", admin.expect("ARMT").getAttribute("r").getValue());
                group.setGateway(monitorLicence(0)); // no limit
                admin.send(armt + "one@im\"/>");
                assertEquals("4", admin.expect("ARMT").getAttribute("r").getValue());

                admin.send("<RRMTL rid=\"" + rid + "\"/>");
                XmlNode list = admin.expect("RRMTL").getChild("rmtl");
                assertEquals(1, list.getChildren().size());
                assertEquals("one@im", list.getChild("m").getAttribute("msgr").getValue());

                admin.send(armt.replace("ARMT", "DRMT") + "one@im\"/>");
                assertEquals("0", admin.expect("DRMT").getAttribute("r").getValue());
                assertFalse(new String(Files.readAllBytes(Paths.get(roomFile)), "UTF-8").contains("botId="));
                assertNull(ServerBootstrap.findAppByKey(bid).findEntry("one@im"));
                admin.send(armt.replace("ARMT", "DRMT") + "one@im\"/>");
                assertEquals("4", admin.expect("DRMT").getAttribute("r").getValue());
            } finally {
                admin.send("<DelRoom id=\"" + rid + "\"/>");
                admin.expect("DelRoom");
                admin.send("<DB id=\"" + bid + "\"/>");
                admin.expect("DB");
            }
        } finally {
            group.setGateway(licence);
            group.setRemoteControllerEnabled(remote);
        }
    }
}
