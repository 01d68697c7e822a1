package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * Rooms are kept by the group's data store in data/&lt;group&gt;/rooms/&lt;id&gt;.xml.
 */
public class RoomFileTest {

    private static Element read(File file) throws Exception {
        return new SAXBuilder().build(file).getRootElement();
    }

    /** the room order, data/default/order.xml */
    private static String order() throws Exception {
        return "," + read(new File("data/default/order.xml")).getAttributeValue("rl");
    }

    /** Added as AddRoomHandler, edited as EditRoomHandler, deleted as DelRoomHandler do it. */
    @Test
    public void roomIsSavedEditedAndRemoved() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        Room room = group.createRoom(Room.nextRoomId(), "rf_lounge", "a lounge", 20, "", "", "", false, false,
                new ArrayList(), true, null, null, true, 0, "hello");
        File file = new File("data/default/rooms/" + room.getId() + ".xml");
        try {
            assertEquals("rf_lounge", read(file).getChildText("name"));
            assertTrue(order().contains("," + room.getId() + ","));

            room.setName("rf_lounge2");
            room.setMemberOnly(true);
            group.getMonitorRegistry().removeRoom(room);
            Element saved = read(file);
            assertEquals("rf_lounge2", saved.getChildText("name"));
            assertEquals("On", saved.getChildText("member-only"));
        } finally {
            assertSame(room, group.removeRoom(room.getId()));
        }
        assertFalse(file.exists());
        assertNull(group.findRoom(room.getId()));
        assertFalse(order().contains("," + room.getId() + ","));
    }

    /** AddRoom refuses the name of an existing public room (result 4) and saves nothing. */
    @Test
    public void duplicateRoomNameIsRefused() throws Exception {
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            int files = new File("data/default/rooms").list().length;
            admin.send("<AddRoom name=\"default room\" desc=\"\" max=\"5\"/>");
            assertEquals("4", admin.expect("AddRoom").getAttribute("result").getValue());
            assertEquals(files, new File("data/default/rooms").list().length);
        }
    }
}
