package unnamed;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * TAU: the admin tries an auth URL; the server calls it with the user name and password filled
 * in and reports the outcome.
 */
public class AdminAuthUrlTest {

    @Test
    public void authUrlIsCalledAndItsOutcomeReported() throws Exception {
        // Port 0 lets the system pick a free port for the local auth server.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array, so the handler lambda can pass the query back to the test.
        String[] query = new String[1];
        http.createContext("/auth", exchange -> {
            query[0] = exchange.getRequestURI().getRawQuery();
            byte[] body = "4".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // &amp; is needed because the URL goes into an XML attribute. The server fills in
        // %username% and %password%.
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/auth?u=%username%&amp;p=%password%";
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            admin.send("<TAU au=\"" + url + "\" cs=\"UTF-8\" uid=\"jo e\" pwd=\"pw\"/>");
            XmlNode reply = admin.expect("TAU");
            assertEquals("0", reply.getChild("r").getText());
            // lr is the body returned by the auth page, here "4".
            assertEquals("4", reply.getChild("lr").getText());
            // The space in "jo e" arrives form-encoded as '+'.
            assertEquals("u=jo+e&p=pw", query[0]);

            // Nothing listens on a free port, so the call fails and r is 3.
            admin.send("<TAU au=\"http://127.0.0.1:" + ServerFixture.freePort() + "/auth\" cs=\"UTF-8\" uid=\"a\" pwd=\"b\"/>");
            assertEquals("3", admin.expect("TAU").getChild("r").getText());
            admin.send("<TAU au=\"" + url + "\" cs=\"no-such-charset\" uid=\"a\" pwd=\"b\"/>");
            // An unknown charset name gives 2.
            assertEquals("2", admin.expect("TAU").getChild("r").getText());
        } finally {
            http.stop(0);
        }
    }
}
