package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * The running server's listeners: the primary XML socket listener with the chain ChatServer builds,
 * and the HTTP listener. Its admission limits and Init timeout are PresenceLimitTest's.
 */
public class TransportTest {

    @Test
    public void policyFileRequestGetsThePolicy() throws Exception {
        try (TestClient c = ServerFixture.connect()) {
            // The policy request is sent before Init; the reply names the XML socket port in
            // to-ports.
            c.send("<policy-file-request/>");
            XmlNode allow = c.expect("cross-domain-policy").getChild("allow-access-from");
            assertEquals(String.valueOf(ServerFixture.tcpPort), allow.getAttribute("to-ports").getValue());
            // Only the policy is answered: the server closes the socket itself, within 5 s.
            assertTrue("the connection is closed after the policy", c.waitClosed(5000));
        }
    }

    @Test
    public void unknownElementReachesServiceNotFound() throws Exception {
        final List<String> logged = new CopyOnWriteArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        Logger log = Logger.getLogger(ServiceNotFoundHandler.class);
        log.addAppender(appender);
        try (TestClient c = ServerFixture.connect()) {
            // The unknown element goes before Init. Waiting for the Init reply gives the server
            // time to handle it, so its log line is there when checked.
            c.send("<NoSuchService x=\"1\"/>");
            c.send(ChatSessionTest.INIT);
            c.expect("Init");
            assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.endsWith("service not found -- <NoSuchService x=\"1\"/>")));
        } finally {
            // The logger is shared by the whole run, so the appender is removed even when the test
            // fails. Otherwise it would keep collecting later tests' messages.
            log.removeAppender(appender);
        }
    }

    @Test
    public void messageBeforeInitClosesTheConnection() throws Exception {
        try (TestClient c = ServerFixture.connect()) {
            // Any message but Init (or the policy request) as the first one ends the connection.
            c.send("<Login userid=\"early\" password=\"\" nickname=\"early\"/>");
            assertTrue(c.waitClosed(5000));
        }
    }

    /** Without the room's history (max-cached-message-entry 0) the talk reaches its sender at once and leaves none. */
    @Test
    public void talkFloodIsCut() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        int pending = group.getMaxPending();
        // The group is shared with the other tests, so the old value is put back in finally.
        group.setMaxPending(0);
        try (TestClient c = ServerFixture.login("flooder", "")) {
            c.send("<Enter room=\"1\"/>");
            c.expect("Enter");
            // The pause keeps the first talk clear of the Enter.
            Thread.sleep(250);
            c.send("<TalkMsg msg=\"1\"/>");
            c.send("<TalkMsg msg=\"2\"/>");
            c.send("<TalkMsg msg=\"3\"/>");
            // Only 1 is echoed. 2 and 3 follow within pollDelay and are dropped.
            assertEquals("1", c.expect("TalkMsg").getAttribute("msg").getValue());
            // After the pause, 4 is outside pollDelay and is accepted. If 2 or 3 had come through,
            // they would have been matched before it.
            Thread.sleep(250);
            c.send("<TalkMsg msg=\"4\"/>");
            assertEquals("2 and 3 came within pollDelay", "4", c.expect("TalkMsg").getAttribute("msg").getValue());
        } finally {
            group.setMaxPending(pending);
        }
    }

    /** Reads one response; returns the status line, the head and the body. */
    static String[] response(DataInputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Read byte by byte up to the blank line, so no body byte is taken. ISO-8859-1 maps each
        // byte to one char.
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            head.write(in.readUnsignedByte());
        }
        String text = head.toString("ISO-8859-1");
        Matcher m = Pattern.compile("\r\nContent-Length: (\\d+)\r\n").matcher(text);
        // A response without Content-Length, e.g. a chunked one, fails here.
        assertTrue(text, m.find());
        byte[] body = new byte[Integer.parseInt(m.group(1))];
        // Exactly the body is read, so the next response starts at the next byte of the same
        // stream.
        in.readFully(body);
        return new String[] { text.substring(0, text.indexOf("\r\n")), text, new String(body, StandardCharsets.UTF_8) };
    }

    @Test
    public void httpGetGetsWellFormedResponsesOnOneConnection() throws Exception {
        ServerFixture.start();
        try (Socket s = new Socket("127.0.0.1", ServerFixture.httpPort)) {
            OutputStream out = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.write("GET /rooms.xml HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String[] r = response(in);
            assertEquals("HTTP/1.1 200 OK", r[0]);
            assertTrue(r[1], r[1].contains("\r\nConnection: Keep-Alive\r\n"));
            XmlNode rooms = MessageDecoder2.decode(r[2].getBytes(StandardCharsets.UTF_8));
            assertEquals("Default Room", rooms.getChild("room").getAttribute("name").getValue());

            // Sent on the same socket: the 404 arrives only if the keep-alive was honoured.
            out.write("GET /no-such-file HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            r = response(in);
            assertEquals("HTTP/1.1 404 Not Found", r[0]);
            assertTrue(r[2], r[2].contains("404 Not Found"));
        }
    }
}
