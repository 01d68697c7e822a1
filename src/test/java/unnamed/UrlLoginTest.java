package unnamed;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * URL mode (4): logins, and guest names and nicknames, are checked by GET on the group's auth
 * URL, served here on loopback. The body is the result: 0 ok, 1 wrong password, 4 no such user,
 * and with an empty password 2 when the name is registered.
 */
public class UrlLoginTest {

    /** The names the endpoint was asked about. */
    static final List<String> asked = new CopyOnWriteArrayList<>();

    /** Answers u/p: registered are urlfan, password right4, and urlreg, which never logs in. */
    static HttpServer authEndpoint() throws Exception {
        // Port 0 lets the system pick a free port; the test reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auth", exchange -> {
            Map<String, String> q = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                // A pair without '=' gets an empty value. Each value is decoded once.
                q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            String u = q.get("u"), p = q.get("p");
            asked.add(u);
            // An empty password gives 2 for urlfan and urlreg, and 0 otherwise. With a password,
            // anyone but urlfan gets 4; urlfan gets 0 with right4 and 1 with anything else.
            String result = p.isEmpty() ? (u.equals("urlfan") || u.equals("urlreg") ? "2" : "0")
                    : !u.equals("urlfan") ? "4" : p.equals("right4") ? "0" : "1";
            byte[] body = result.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String authUrl(int port) {
        // &amp; because the URL is written inside the EditIDB XML. The server fills %username% and
        // %password%.
        return "http://127.0.0.1:" + port + "/auth?u=%username%&amp;p=%password%";
    }

    static String setUrl(TestClient admin, String url) throws Exception {
        admin.send("<EditIDB mode=\"4\"><url charset=\"UTF-8\">" + url + "</url></EditIDB>");
        return admin.expect("EditIDB").getAttribute("result").getValue();
    }

    /** Init and Login of a fresh client; returns the Login reply. */
    static XmlNode login(String name, String password, String nickname) throws Exception {
        // The client is closed after the reply, so every login is a session of its own.
        try (TestClient c = ServerFixture.connect()) {
            c.send(ChatSessionTest.INIT);
            c.expect("Init");
            c.send("<Login userid=\"" + name + "\" password=\"" + password + "\" nickname=\"" + nickname + "\"/>");
            return c.expect("Login");
        }
    }

    @Test
    public void loginsAndGuestNamesCheckedByTheUrl() throws Exception {
        HttpServer endpoint = authEndpoint();
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            try {
                assertEquals("0", setUrl(admin, authUrl(endpoint.getAddress().getPort())));
                assertEquals("0", login("urlfan", "right4", "urlfan").getAttribute("result").getValue());
                assertEquals("1", login("urlfan", "wrong4", "urlfan").getAttribute("result").getValue());
                assertEquals("4", login("urlnobody", "right4", "urlnobody").getAttribute("result").getValue());

                // a guest may not take a registered name: the next free one is tried
                XmlNode guest = login("urlreg", "", "");
                assertEquals("0", guest.getAttribute("result").getValue());
                assertEquals("urlreg1", guest.getAttribute("userid").getValue());
                // nor a registered nickname, which is checked at login by the same URL
                assertEquals("urlguest", login("urlguest", "", "urlreg").getAttribute("nickname").getValue());
                assertEquals("freenick", login("urlguest2", "", "freenick").getAttribute("nickname").getValue());
                // and so does a nickname change
                try (TestClient g = ServerFixture.login("urlguest3", "")) {
                    g.send("<Nickname nickname=\"urlreg\"/>");
                    assertEquals("1", g.expect("Nickname").getAttribute("result").getValue());
                    g.send("<Nickname nickname=\"freenick3\"/>");
                    assertEquals("0", g.expect("Nickname").getAttribute("result").getValue());
                }
                // The three: the guest name at login, the nickname at login and the Nickname
                // change.
                assertEquals(3, asked.stream().filter("urlreg"::equals).count());

                // an endpoint that is down is an error, not a pass
                assertEquals("0", setUrl(admin, authUrl(ServerFixture.freePort())));
                assertEquals("3", login("urlfan", "right4", "urlfan").getAttribute("result").getValue());
            } finally {
                // Mode 0 is restored in finally, so later tests do not log in through this URL.
                assertEquals("0", MysqlLoginTest.editIdb(admin, 0));
                endpoint.stop(0);
            }
        }
    }
}
