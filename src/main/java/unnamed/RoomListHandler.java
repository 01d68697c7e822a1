package unnamed;

import java.util.ArrayList;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import com.alsara.core.http.ScriptTunnelSession;

/**
 * Renders the room list as a script, the JSON twin of RoomListHttpHandler, e.g.
 * var rooms=[{"id":"1","name":"Lobby",...}];
 */
public final class RoomListHandler extends HttpRoomListHandler {

    @Override
    protected final void renderRoomList(ScriptTunnelSession session, HttpRequest request,
            MutableHttpResponse response, ChatGroup3 group, ArrayList rooms) {
        try {
            JSONArray array = new JSONArray();
            int size = rooms.size();
            for (int i = 0; i < size; i++) {
                // The list holds room ids as strings.
                Room room = group.findRoom((String) rooms.get(i));
                // Ids with no matching room are skipped, as in the XML list.
                if (room != null) {
                    JSONObject roomObj = new JSONObject();
                    roomObj.accumulate("id", room.getId());
                    roomObj.accumulate("name", room.getName());
                    roomObj.accumulate("count", room.countActiveUsers());
                    roomObj.accumulate("max", room.getMaxUsers());
                    roomObj.accumulate("desc", room.getDesc());
                    roomObj.accumulate("owner", room.getAdmins());
                    // Only whether a password is set goes out, as "1" or "0".
                    roomObj.accumulate("pwd", room.getPassword().length() > 0 ? "1" : "0");
                    roomObj.accumulate("memberonly", room.isMemberOnly() ? "1" : "0");
                    roomObj.accumulate("speaker", room.getSpeakers());
                    roomObj.accumulate("passallmessage", room.getPassAllMessage() ? "1" : "0");
                    roomObj.accumulate("en", room.isEnabled() ? "1" : "0");
                    roomObj.accumulate("st", room.getStatus());
                    roomObj.accumulate("wm", room.getWelcomeMessage());
                    array.put(roomObj);
                }
            }

            // With no matching rooms this is "var rooms=[];", which is still a valid script.
            String resultScript = "var rooms=" + array.toString() + ";";

            responseHelper.addCacheHeaders(response);
            // The type is looked up by the ".js" extension. With no match, no Content-Type header
            // is set.
            String contentType = cgiAccess.getContentType(CgiAccess.getExtension("rooms.js"));
            if (contentType != null)
                response.setHeader("Content-Type", contentType);

            response.setStatus(HttpResponseStatus.OK);
            // The script is sent as UTF-8 bytes.
            response.setContent(IoBuffer.wrap(resultScript.getBytes("UTF-8")));
            session.sendResponse(response);
        } catch (Throwable __throwable) {
            // Checked exceptions, such as the one getBytes declares, leave unwrapped, with their
            // original type.
            throw rethrowUnchecked(__throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T) exception;
    }
}
