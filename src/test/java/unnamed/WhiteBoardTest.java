package unnamed;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.red5.server.Scope;
import org.red5.server.api.Red5;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.red5.server.so.SharedObjectScope;

/** The whiteboard application, called as the host calls it, on the stand-in's connections. */
public class WhiteBoardTest {

    @Test
    public void shapesAreKeptInTheRoomsSharedObject() {
        WhiteBoardApplication app = new WhiteBoardApplication("chat.example.com");
        Scope whiteboard = ConnectFilterAppTest.start(app, "whiteboard");
        Scope room = new Scope();
        room.setName("room1");
        whiteboard.addChildScope(room);
        assertFalse(app.appConnect(ConnectFilterAppTest.connection(room, "http://other.example.org/"), new Object[0]));
        RTMPMinaConnection drawer = ConnectFilterAppTest.connection(room, "http://chat.example.com/room.html");
        assertTrue(app.appConnect(drawer, new Object[0]));
        // the host names the caller of each remote call
        Red5.setConnectionLocal(drawer);
        HashMap<String, Object> line = new HashMap<>();
        line.put("type", "line");
        app.newShape(line);
        app.newShape(new HashMap<String, Object>());
        ISharedObject so = app.getSharedObject(room, app.getSharedObjectName());
        assertEquals(2, so.getAttribute("lastId"));
        Map<?, ?> first = (Map<?, ?>) so.getAttribute("s1");
        assertEquals("line", first.get("type"));
        assertEquals("s1_mc", first.get("clip"));
        assertEquals("1", first.get("depth"));
        assertEquals("s2_mc", ((Map<?, ?>) so.getAttribute("s2")).get("clip"));
        assertFalse(((SharedObjectScope) so).isUpdating());
    }
}
