package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.red5.server.Scope;

/**
 * The whiteboard application, called as the host calls it, on the test's own connections. Its
 * shapes (newShape) come through the host's call of a client, which the stand-in does not serve.
 */
public class WhiteBoardTest {

    @Test
    public void onlyPagesOfTheVirtualHostDraw() {
        WhiteBoardApplication app = new WhiteBoardApplication("chat.example.com");
        Scope whiteboard = ConnectFilterAppTest.start(app, "whiteboard");
        ConnectFilterAppTest.Connection other = ConnectFilterAppTest.connection(whiteboard, "http://other.example.org/");
        // A page of another host is refused and its connection closed.
        assertFalse(app.appConnect(other, new Object[0]));
        assertTrue(other.closed);
        ConnectFilterAppTest.Connection drawer = ConnectFilterAppTest.connection(whiteboard, "http://chat.example.com/room.html");
        assertTrue(app.appConnect(drawer, new Object[0]));
        // An accepted connection gets its bandwidth set.
        assertNotNull(drawer.bandwidth);
    }
}
