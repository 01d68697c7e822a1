package unnamed;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The data read-outs of the HTTP listener against the running group.
 */
public class DataReadoutTest {

    /** The body of a GET on the HTTP listener; the status code when it is not 200. */
    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerFixture.httpPort + path).openConnection();
        // A non-200 status is returned as its number, so a missing room reads "404" instead of
        // raising from getInputStream.
        if (c.getResponseCode() != 200) {
            return String.valueOf(c.getResponseCode());
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static XmlNode xml(String body) {
        // The XML read-outs are parsed with the server's own decoder.
        return MessageDecoder2.decode(body.getBytes(StandardCharsets.UTF_8));
    }

    static String json(String body, String var) {
        assertTrue(body, body.startsWith("var " + var + "=") && body.endsWith(";"));
        // This strips "var NAME=" and the final ";": 4 characters for "var " plus 1 for "=". For
        // "rooms" the JSON starts at index 10.
        return body.substring(var.length() + 5, body.length() - 1);
    }

    @Test
    public void readOutsMatchTheGroup() throws Exception {
        try (TestClient user = ServerFixture.login("readweb", "")) {
            // Entering room 1 puts this user into that room's count and user list.
            user.send("<Enter room=\"1\"/>");
            user.expect("Enter");
            ChatGroup3 group = ChatGroup3.findGroup("default");
            Room room = group.findRoom("1");

            XmlNode rooms = xml(get("/rooms.xml"));
            assertEquals(group.getRoomIds().size(), rooms.getChildren().size());
            // The first room of each read-out is expected to be room 1, the one entered.
            XmlNode first = (XmlNode) rooms.getChildren().get(0);
            assertEquals(room.getName(), first.getAttribute("name").getValue());
            assertEquals(String.valueOf(room.countActiveUsers()), first.getAttribute("count").getValue());
            JSONArray roomsJs = new JSONArray(json(get("/rooms.js"), "rooms"));
            assertEquals(group.getRoomIds().size(), roomsJs.length());
            assertEquals(room.countActiveUsers(), roomsJs.getJSONObject(0).getInt("count"));
            assertEquals("1", roomsJs.getJSONObject(0).getString("id"));

            assertTrue(get("/roomonlineusers.xml?roomid=1").contains("<user name=\"readweb\" nickname=\"readweb\"/>"));
            assertTrue(json(get("/roomonlineusers.js?roomid=1"), "roomonlineusers").contains("{\"name\":\"readweb\",\"nickname\":\"readweb\"}"));

            XmlNode online = xml(get("/online.xml"));
            // cn, ln and rn are checked against three separate group counters; the two online
            // counts are not assumed equal.
            assertEquals(String.valueOf(group.getOnlineUserCount()), online.getAttribute("cn").getValue());
            assertEquals(String.valueOf(group.countOnline()), online.getAttribute("ln").getValue());
            assertEquals(String.valueOf(group.getRoomCount()), online.getAttribute("rn").getValue());
            JSONObject onlineJs = new JSONObject(json(get("/online.js"), "online"));
            // onlineJs carries the same ln counter as online.xml.
            assertEquals(group.countOnline(), onlineJs.getInt("ln"));

            assertEquals("404", get("/roomonlineusers.xml?roomid=nosuch"));
            assertEquals("404", get("/roomonlineusers.js?roomid=nosuch"));
        }
    }
}
