/*
 * Serves the users of one room as an XML document over HTTP. Cache headers are added, and the
 * content type is looked up from the xml extension of a fixed file name.
 */
package unnamed;

import com.alsara.core.http.ScriptTunnelSession;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

/**
 * This HTTP service responds with the list of online users of the
 * room given in the request.
 */
public final class RoomOnlineUsersHandler extends AbstractRoomHttpHandler {
    @Override
    protected final void handleRoom(ScriptTunnelSession session, HttpRequest request, MutableHttpResponse response, Room room) {
        XmlNode rootNode = new XmlNode("roomonlineusers");

        BuddySession[] users = room.getUsers();
        for (int i=0; i<users.length; i++) {
            BuddySession member = users[i];

            try {
                // Only members whose isReady() returns false are listed. A member that throws
                // while being read is skipped, and the rest still appear.
                if (!member.isReady()) {
                    XmlNode userNode = new XmlNode("user");

                    userNode.setAttribute("name", member.getName());
                    userNode.setAttribute("nickname", member.profile.getNickname());
                    rootNode.addChild(userNode);
                }
            } catch (Exception e) {
            }
        }

        String filePath = "roomonlineusers.xml";

        responseHelper.addCacheHeaders(response);

        String fileType = cgiAccess.getContentType(CgiAccess.getExtension(filePath));
        if (fileType != null) {
            response.setHeader("Content-Type", fileType);
        }
        response.setStatus(HttpResponseStatus.OK);

        IoBuffer ioBuffer = rootNode.getBuffer();
        if (ioBuffer != null) {
            // The last byte of the serialized buffer is dropped before it becomes the body; when
            // getBuffer returns null, no response is sent at all.
            ioBuffer.limit(ioBuffer.limit() - 1);

            response.setContent(ioBuffer);
            session.sendResponse(response);
        }
    }
}
