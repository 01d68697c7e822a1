package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The room monitor thread, every 10 seconds: writes the room's status file (the ids of its users,
 * data/GROUP/room_ID.txt) and tells the group a changed user count (RoomCount).
 */
public class RoomStatusTest {

    @Test
    public void statusFileAndCountFollowTheUsers() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        String id = null;
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient u = ServerFixture.login("rs_una", "")) {
            id = attr(admin.ask("<AddRoom name=\"rs_room\" desc=\"d\" max=\"10\"/>", "AddRoom"), "id");
            assertEquals("0", attr(u.ask("<Enter room=\"" + id + "\"/>", "Enter"), "result"));
            XmlNode count = null;
            for (long end = System.currentTimeMillis() + 12000; count == null || !id.equals(attr(count, "id"));) {
                count = admin.poll("RoomCount", end - System.currentTimeMillis());
                assertNotNull("no RoomCount", count);
            }
            assertEquals("1", attr(count, "count"));
            String file = "data/default/room_" + id + ".txt";
            assertEquals("rs_una", new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        } finally {
            if (id != null) {
                group.removeRoom(id);
            }
        }
    }
}
