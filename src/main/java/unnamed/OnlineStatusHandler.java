/*
 * Serves a group's online statistics over HTTP as a JavaScript assignment built from three group
 * counts. The response gets cache headers, the .js content type when one is known, and status OK.
 * Any failure is rethrown unchecked.
 */
package unnamed;

import com.alsara.core.http.ScriptTunnelSession;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;
import org.json.JSONObject;

/**
 * Special handler that returns a JSON string
 */
public final class OnlineStatusHandler extends GroupHttpHandler {

    @Override
    @SuppressWarnings("unchecked")
    protected final void handleRequest(ScriptTunnelSession session,
            HttpRequest request, MutableHttpResponse response,
            ChatGroup3 group)
    {
        try {
            JSONObject root = new JSONObject();
            root.accumulate("cn",group.getOnlineUserCount());
            root.accumulate("ln",group.countOnline());
            root.accumulate("rn",group.getRoomCount());
            // The body is a script assignment, e.g. var online={"cn":4,"ln":3,"rn":2}; which a
            // page can load as a script.
            String jsonString = "var online="+root.toString()+";";
            responseHelper.addCacheHeaders(response);
            String mimeType;
            // If no MIME type is mapped for the online.js extension, no Content-Type header is
            // set.
            if ((mimeType=cgiAccess.getContentType(CgiAccess.getExtension("online.js")))!=null)
                response.setHeader("Content-Type",mimeType);
            response.setStatus(HttpResponseStatus.OK);
            response.setContent(IoBuffer.wrap(jsonString.getBytes("UTF-8")));
            session.sendResponse(response);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the return type
        // only lets the caller write throw.
        throw (T) thrown;
    }

}
