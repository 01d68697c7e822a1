package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.MutableHttpResponse;

import com.alsara.core.http.ScriptTunnelSession;

/**
 * Base of the services about one room, given by the "roomid" request parameter; an unknown room
 * is answered with 404.
 */
public abstract class AbstractRoomHttpHandler extends GroupHttpHandler {

    @Override
    protected final void handleRequest(ScriptTunnelSession session, HttpRequest request,
            MutableHttpResponse response, ChatGroup3 group) {
        String roomId = request.getParameter("roomid");
        // A missing parameter and an unknown room id both get the same 404.
        Room room = roomId != null ? group.findRoom(roomId) : null;
        if (room == null) {
            sendNotFound(session, request, response);
        } else {
            handleRoom(session, request, response, room);
        }
    }

    /**
     * Called only with a room that exists in the group.
     */
    protected abstract void handleRoom(ScriptTunnelSession session, HttpRequest request,
            MutableHttpResponse response, Room room);
}
