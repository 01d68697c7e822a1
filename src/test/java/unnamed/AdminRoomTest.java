package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The admin's room commands AddRoom, EditRoom, SortRooms and DelRoom: the reply, the notices the
 * online users get, and data/default/rooms and order.xml.
 */
public class AdminRoomTest {

    /**
     * Reads the whole file as UTF-8; the other test classes use it too.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void roomsAreAddedEditedSortedAndDeleted() throws Exception {
        ServerFixture.start();
        // Keeps only the value of the last rl attribute, e.g. rl="1,2," gives "1,2,"; with no rl
        // the whole text is kept. The finally sorts the rooms back to it.
        String order = read("data/default/order.xml").replaceAll("(?s).*rl=\"([^\"]*)\".*", "$1");
        String id = null;
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient user = ServerFixture.login("roomwatcher", "")) {
            admin.send("<AddRoom name=\"Admin Room\" desc=\"first\" max=\"20\"/>");
            XmlNode added = admin.expect("AddRoom");
            assertEquals("0", added.getChild("result").getText());
            // Set here so the finally deletes the room if a later step fails; it is cleared after
            // the DelRoom that succeeds.
            id = added.getChild("id").getText();
            File file = new File("data/default/rooms/" + id + ".xml");
            assertEquals(id, user.expect("NewRoom").getChild("id").getText());
            assertTrue(read(file.getPath()).contains("<des>first</des>"));

            admin.send("<EditRoom roomid=\"" + id + "\" desc=\"second\" max=\"30\" member=\"true\"/>");
            assertEquals("0", admin.expect("EditRoom").getChild("result").getText());
            XmlNode changed = user.expect("ChangedRoom");
            assertEquals("second", changed.getChild("desc").getText());
            assertEquals("30", changed.getChild("max").getText());
            assertTrue(read(file.getPath()).contains("<max>30</max>"));
            assertTrue(read(file.getPath()).contains("<member-only>On</member-only>"));
            assertEquals("member-only, the user is a guest", "5", user.ask("<Enter room=\"" + id + "\"/>", "Enter").getChild("result").getText());

            admin.send("<SortRooms rl=\"" + id + ",1\"/>");
            assertEquals("0", admin.expect("SortRooms").getChild("r").getText());
            // The order is saved with a trailing comma: rl="id,1" is stored as "id,1,".
            assertTrue(read("data/default/order.xml").contains("rl=\"" + id + ",1,\""));
            try (TestClient late = ServerFixture.connect()) {
                late.send(ChatSessionTest.INIT);
                // A new session lists the rooms in the saved order, so the new room comes first.
                XmlNode first = (XmlNode) late.expect("Init").getChild("RoomList").getChildren().get(0);
                assertEquals(id, first.getChild("id").getText());
            }

            admin.send("<DelRoom id=\"" + id + "\"/>");
            assertEquals("0", admin.expect("DelRoom").getChild("result").getText());
            assertEquals(id, user.expect("RemoveRoom").getChild("id").getText());
            assertFalse(file.exists());
            // Deleting a room also removes its id from the room order.
            assertFalse(read("data/default/order.xml").contains(id));
            id = null;
        } finally {
            // A new admin login, because the one from the try is already closed when the finally
            // runs.
            try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
                if (id != null) {
                    admin.send("<DelRoom id=\"" + id + "\"/>");
                    admin.expect("DelRoom");
                }
                // Puts back the order read at the start, also after a failure.
                admin.send("<SortRooms rl=\"" + order + "\"/>");
                admin.expect("SortRooms");
            }
        }
    }

    /**
     * An Init with more than 30 rooms: the first ones come in its RoomList, the rest in InitRoomList
     * batches; each listed room once, a room of type 3 in neither, a deleted room skipped.
     */
    @Test
    public void longRoomListHoldsEveryRoomOnce() throws Exception {
        ServerFixture.start();
        String order = read("data/default/order.xml").replaceAll("(?s).*rl=\"([^\"]*)\".*", "$1");
        List<String> ids = new ArrayList<>();
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            try {
                // 34 rooms so the Init list overflows into InitRoomList batches; only the last one
                // (i 33) gets st 3.
                for (int i = 0; i < 34; i++) {
                    ids.add(admin.ask("<AddRoom name=\"list room " + i + "\" desc=\"\" max=\"5\" st=\"" + (i == 33 ? 3 : 0) + "\"/>", "AddRoom").getChild("id").getText());
                }
                // a room whose file went missing leaves its id in the room order when it is deleted
                String gone = ids.remove(32);
                // Index 32 was the last room of type 0; removing it leaves the 32 listed rooms at
                // 0..31 and moves the type-3 room to 32.
                new File("data/default/rooms/" + gone + ".xml").delete();
                assertEquals("0", admin.ask("<DelRoom id=\"" + gone + "\"/>", "DelRoom").getChild("result").getText());
                List<String> listed = new ArrayList<>();
                try (TestClient c = ServerFixture.connect()) {
                    c.send(ChatSessionTest.INIT);
                    // Takes the RoomList of the Init, then each InitRoomList until none comes
                    // within 3000 ms.
                    for (XmlNode list = c.expect("Init").getChild("RoomList"); list != null; list = c.poll("InitRoomList", 3000)) {
                        for (Object room : list.getChildren()) {
                            listed.add(((XmlNode) room).getChild("id").getText());
                        }
                    }
                }
                // Each of the 32 rooms must be counted exactly once over all the batches.
                for (String id : ids.subList(0, 32)) {
                    assertEquals(id + " in " + listed, 1, Collections.frequency(listed, id));
                }
                assertFalse("type 3 is not listed", listed.contains(ids.get(32)));
            } finally {
                // The deleted room is no longer in ids, so it is not deleted twice.
                for (String id : ids) {
                    admin.ask("<DelRoom id=\"" + id + "\"/>", "DelRoom");
                }
                admin.ask("<SortRooms rl=\"" + order + "\"/>", "SortRooms");
            }
        }
    }

    /** AddRoom refuses the name of an existing public room (result 4) and saves nothing. */
    @Test
    public void duplicateRoomNameIsRefused() throws Exception {
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            // Counted before the request; the refused AddRoom must add no file.
            int files = new File("data/default/rooms").list().length;
            // Relies on a public room named "default room" already being in the group data.
            admin.send("<AddRoom name=\"default room\" desc=\"\" max=\"5\"/>");
            assertEquals("4", admin.expect("AddRoom").getAttribute("result").getValue());
            assertEquals(files, new File("data/default/rooms").list().length);
        }
    }
}
