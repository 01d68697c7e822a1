/*
 * Renders a group's room list for an HTTP request as XML, with a "rooms" root and one "room"
 * element per room id that resolves in the group. It sets cache headers, a content type and status
 * OK, then sends the XML on the session. Boolean room settings are written as "1" or "0".
 */
package unnamed;

import java.util.ArrayList;

import com.alsara.core.http.ScriptTunnelSession;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

public final class RoomListHttpHandler
        extends HttpRoomListHandler {

    @Override
    protected final void renderRoomList(ScriptTunnelSession session,
            HttpRequest request, MutableHttpResponse response, ChatGroup3 group,
            ArrayList rooms) {
        XmlNode rootNode = new XmlNode("rooms");
        int size = rooms.size();
        // Ids that findRoom can't resolve are skipped, so the output can have fewer rooms than the
        // input list.
        for (int i = 0; i < size; i++) {
            Room room = group.findRoom((String) rooms.get(i));
            if (room != null) {
                XmlNode node = new XmlNode("room");
                node.setAttribute("id", room.getId());
                node.setAttribute("name", room.getName());
                node.setAttribute("count", String.valueOf(room
                        .countActiveUsers()));
                node.setAttribute("max", String.valueOf(room.getMaxUsers()));
                node.setAttribute("desc", room.getDesc());
                node.setAttribute("owner", room.getAdmins());
                // "pwd" only reports whether a password is set; an empty password gives "0".
                node.setAttribute("pwd",
                        room.getPassword().length() > 0 ? "1" : "0");
                node.setAttribute("memberonly", room.isMemberOnly() ? "1" : "0");
                node.setAttribute("speaker", room.getSpeakers());

                node
                        .setAttribute("passallmessage", room.getPassAllMessage() ? "1" : "0");

                node.setAttribute("en", room.isEnabled() ? "1" : "0");
                node.setAttribute("st", String.valueOf(room.getStatus()));
                node.setAttribute("wm", room.getWelcomeMessage());
                rootNode.addChild(node);
            }
        }
        responseHelper.addCacheHeaders(response);

        String path = "rooms.xml";
        // The content type is looked up from the extension of the fixed name "rooms.xml". If the
        // lookup returns null, no Content-Type header is set.
        String mimeType = cgiAccess.getContentType(CgiAccess.getExtension(path));
        if (mimeType != null) {
            response.setHeader("Content-Type", mimeType);
        }
        response.setStatus(HttpResponseStatus.OK);

        IoBuffer content = rootNode.getBuffer();
        if (content != null) {
            // The buffer's limit is reduced by one before sending, so the last rendered byte is
            // dropped; for example, a limit of 120 becomes 119. If getBuffer returns null, no
            // response is sent.
            content.limit(content.limit() - 1);
            response.setContent(content);
            session.sendResponse(response);
        }
    }
}
