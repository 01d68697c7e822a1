package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import org.jdom.Element;
import org.junit.Test;

/**
 * The group's robot messages: listed by RequestRobotMessage, sent to the rooms at their interval.
 * The same thread sends the delayed messages that are due, as the room history after Enter.
 */
public class RobotMessageTest {

    @Test
    public void robotMessagesReachTheRoom() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        Element robot = group.getDocument().getRootElement().getChild("robot-message");
        Element saved = (Element) robot.clone();
        boolean enabled = group.isRobotEnabled();
        RobotMessageSender sender = group.getListener();
        try (TestClient a = ServerFixture.login("rb_ada", "")) {
            a.ask("<Enter room=\"1\"/>", "Enter");
            robot.setAttribute("enable", "On");
            robot.setAttribute("interval", "1");
            robot.addContent(new Element("message").setText("rb hello"));
            robot.addContent(new Element("message").setText("rb again"));
            Vector messages = new Vector();
            messages.add("rb hello");
            messages.add("rb again");
            group.setListener(new RobotMessageSender(group, 1, "*", messages));
            group.setRobotEnabled(true);

            XmlNode list = a.ask("<RequestRobotMessage/>", "robot-message");
            assertEquals("1", attr(list, "interval"));
            assertEquals(2, list.getChildren().size());

            assertEquals("rb hello", attr(a.expect("RobotMessage"), "msg"));
            long first = System.currentTimeMillis();
            assertEquals("rb again", attr(a.expect("RobotMessage"), "msg"));
            assertTrue("one interval apart", System.currentTimeMillis() - first > 500);
        } finally {
            group.setRobotEnabled(enabled);
            group.setListener(sender);
            Element root = group.getDocument().getRootElement();
            root.setContent(root.indexOf(robot), saved);
        }
    }

    @Test
    public void updateKeepsTheSettingsOutOfTheMessages() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        Element root = group.getDocument().getRootElement();
        Element robot = root.getChild("robot-message");
        Element saved = (Element) robot.clone();
        boolean enabled = group.isRobotEnabled();
        RobotMessageSender sender = group.getListener();
        Path file = Paths.get(group.getServerXmlPath());
        byte[] xml = Files.readAllBytes(file);
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            admin.ask("<Enter room=\"1\"/>", "Enter");
            XmlNode updated = admin.ask("<UpdateRobotMessage><enable>On</enable><activerooms>*</activerooms>"
                    + "<interval>1</interval><message>rb only</message></UpdateRobotMessage>", "UpdateRobotMessage");
            assertEquals("0", attr(updated, "result"));
            XmlNode list = admin.ask("<RequestRobotMessage/>", "robot-message");
            assertEquals(1, list.getChildren().size());
            assertEquals("rb only", attr(admin.expect("RobotMessage"), "msg"));
            assertEquals("rb only", attr(admin.expect("RobotMessage"), "msg"));
        } finally {
            group.setRobotEnabled(enabled);
            group.setListener(sender);
            root.setContent(root.indexOf(robot), saved);
            Files.write(file, xml);
        }
    }

    @Test
    public void historyIsQueuedAfterEnter() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        String id = null;
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient b = ServerFixture.login("rb_bea", "")) {
            id = ModerationTest.openRoom(admin, "rb_history");
            Thread.sleep(250);
            admin.send("<TalkMsg msg=\"rb%20before\"/>");
            admin.expect("TalkMsg");
            b.send("<Enter room=\"" + id + "\"/>");
            assertEquals("0", attr(b.expect("Enter"), "result"));
            long entered = System.currentTimeMillis();
            // the room's history comes from the delayed-message queue, about a second after Enter
            XmlNode queued = b.expect("QueueMessage");
            assertTrue(System.currentTimeMillis() - entered > 500);
            assertEquals(id, attr(queued, "id"));
            assertEquals("rb%20before", attr((XmlNode) queued.getChildren().get(0), "msg"));
        } finally {
            if (id != null) {
                group.removeRoom(id);
            }
        }
    }
}
