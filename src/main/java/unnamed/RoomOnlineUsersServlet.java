/*
 * Serves a room's users as a JavaScript file. Each user whose isReady() is false becomes a {name,
 * nickname} object. The array is sent as var roomonlineusers=[...]; with cache headers and the
 * content type for the .js extension.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import com.alsara.core.http.ScriptTunnelSession;

public final class RoomOnlineUsersServlet
		extends
		AbstractRoomHttpHandler {

	@Override
	protected final void handleRoom(ScriptTunnelSession session, HttpRequest request, MutableHttpResponse response, Room serverContext) {
		try {
			JSONArray array = new JSONArray();
			BuddySession[] onlineSessions = serverContext.getUsers();

			for (BuddySession user : onlineSessions) {
				// A user whose fields throw is left out, and the rest are still listed.
				try {
					if (!user.isReady()) {
						JSONObject userObj = new JSONObject();
						userObj.accumulate("name", user.getName());
						userObj.accumulate("nickname", user.profile.getNickname());
						array.put(userObj);

					}
				} catch (Exception e) {
				}
			}

			String resultScript = "var roomonlineusers=" + array.toString() + ";";

			responseHelper.addCacheHeaders(response);
			String contentType = cgiAccess.getContentType(CgiAccess.getExtension("roomonlineusers.js"));

			if (contentType != null)
				response.setHeader("Content-Type", contentType);

			response.setStatus(HttpResponseStatus.OK);
			response.setContent(IoBuffer.wrap(resultScript.getBytes("UTF-8")));
			session.sendResponse(response);
		} catch (Throwable __throwable) {
			throw rethrowUnchecked(__throwable);
		}
	}
	
	/**
	 * Casts to the caller-inferred type T, so checked exceptions, such as the one getBytes
	 * declares, leave handleRoom undeclared. The method never returns normally, so the throw at
	 * its call site is never reached.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
		throw (T)exception;
	}
}
