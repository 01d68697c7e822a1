package unnamed;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.red5.server.GlobalScope;
import org.red5.server.Scope;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;
import org.red5.server.net.rtmp.RTMPMinaConnection;

/** The media transport's connection filter, called as the host calls it, on the stand-in's connections. */
public class ConnectFilterAppTest {

    @Test
    public void onlyPagesOfTheVirtualHostsConnect() {
        ConnectFilterApp app = new ConnectFilterApp("chat.example.com,localhost");
        Scope chat = start(app, "chat");
        RTMPMinaConnection allowed = connection(chat, "http://chat.example.com/room.html");
        assertTrue(app.appConnect(allowed, new Object[0]));
        assertTrue(allowed.isConnected());
        SimpleBandwidthConfigure bandwidth = allowed.getBandwidthConfigure();
        assertEquals(8388608, bandwidth.getMaxBurst());
        assertEquals(8388608, bandwidth.getBurst());
        assertEquals(2097152, bandwidth.getOverallBandwidth());
        // a page of another host, and a client that sends no page, are refused and closed
        for (RTMPMinaConnection refused : new RTMPMinaConnection[] {connection(chat, "http://other.example.org/chat.html"), connection(chat, null)}) {
            assertFalse(app.appConnect(refused, new Object[0]));
            assertFalse(refused.isConnected());
            assertNull(refused.getBandwidthConfigure());
        }
        // "*" lets every page in
        ConnectFilterApp open = new ConnectFilterApp("*");
        assertTrue(open.appConnect(connection(start(open, "chat"), null), new Object[0]));
    }

    /** The application's scope, started under the global scope as the media transport does. */
    static Scope start(ApplicationAdapter app, String name) {
        Scope scope = new Scope();
        scope.setName(name);
        scope.setHandler(app);
        assertTrue(new GlobalScope().addChildScope(scope));
        return scope;
    }

    /** A client connection to the scope with the page URL its player sends (none when null). */
    static RTMPMinaConnection connection(Scope scope, String pageUrl) {
        Map<String, Object> params = new HashMap<>();
        if (pageUrl != null) {
            params.put("pageUrl", pageUrl);
        }
        return new RTMPMinaConnection(scope, params);
    }
}
