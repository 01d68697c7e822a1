package unnamed;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.red5.server.GlobalScope;
import org.red5.server.Scope;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IScope;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

/** The media transport's connection filter, called as the host calls it, on the test's own connections. */
public class ConnectFilterAppTest {

    @Test
    public void onlyPagesOfTheVirtualHostsConnect() {
        // The constructor takes a comma-separated list of allowed hosts.
        ConnectFilterApp app = new ConnectFilterApp("chat.example.com,localhost");
        Scope chat = start(app, "chat");
        // A page on a listed host is accepted, left open and given bandwidth limits.
        Connection allowed = connection(chat, "http://chat.example.com/room.html");
        assertTrue(app.appConnect(allowed, new Object[0]));
        assertFalse(allowed.closed);
        assertNotNull("bandwidth limits set", allowed.bandwidth);
        // a page of another host, and a client that sends no page, are refused and closed
        for (Connection refused : new Connection[] {connection(chat, "http://other.example.org/chat.html"), connection(chat, null)}) {
            assertFalse(app.appConnect(refused, new Object[0]));
            assertTrue(refused.closed);
            assertNull(refused.bandwidth);
        }
        // "*" lets every page in
        ConnectFilterApp open = new ConnectFilterApp("*");
        // With "*", even a client that sends no page is accepted.
        assertTrue(open.appConnect(connection(start(open, "chat"), null), new Object[0]));
    }

    /** The application's scope, started under the global scope as the media transport does. */
    static Scope start(ApplicationAdapter app, String name) {
        Scope scope = new Scope();
        scope.setName(name);
        scope.setHandler(app);
        // addChildScope returns false when the scope is not added, and the test stops there.
        assertTrue(new GlobalScope().addChildScope(scope));
        return scope;
    }

    /** A client connection to the scope with the page URL its player sends (none when null). */
    static Connection connection(Scope scope, String pageUrl) {
        Connection c = new Connection(scope);
        // A null pageUrl leaves the key out entirely, as a player that sends no page.
        if (pageUrl != null) {
            c.params.put("pageUrl", pageUrl);
        }
        return c;
    }

    /** A client's connection as the host hands it over; it keeps what the application does to it. */
    static final class Connection implements IStreamCapableConnection {
        final Map<String, Object> params = new HashMap<>();
        final IScope scope;
        boolean closed;
        SimpleBandwidthConfigure bandwidth;

        Connection(IScope scope) {
            this.scope = scope;
        }

        /**
         * This is the map the app reads "pageUrl" from.
         */
        public Map getConnectParams() {
            return params;
        }

        public IScope getScope() {
            return scope;
        }

        public void close() {
            closed = true;
        }

        public void setBandwidthConfigure(SimpleBandwidthConfigure config) {
            bandwidth = config;
        }
    }
}
