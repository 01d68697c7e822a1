package unnamed;

import java.util.ArrayList;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.MutableHttpResponse;

import com.alsara.core.http.ScriptTunnelSession;

/**
 * Base of the room list services: renders the ids of all rooms of the group.
 */
public abstract class HttpRoomListHandler extends GroupHttpHandler {

    @Override
    protected final void handleRequest(ScriptTunnelSession session, HttpRequest request,
            MutableHttpResponse response, ChatGroup3 group) {
        // A copy, so rooms added or removed meanwhile do not disturb the listing.
        renderRoomList(session, request, response, group, new ArrayList(group.getRoomIds()));
    }

    /**
     * rooms is a private copy. An implementation may sort or change it without touching the group.
     */
    protected abstract void renderRoomList(ScriptTunnelSession session, HttpRequest request,
            MutableHttpResponse response, ChatGroup3 group, ArrayList rooms);
}
