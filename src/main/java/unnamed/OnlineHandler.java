package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

import com.alsara.core.http.ScriptTunnelSession;

/**
 * The online status as XML, the twin of OnlineStatusHandler, e.g. &lt;online cn="x" ln="3" rn="2"/&gt;
 */
public final class OnlineHandler extends GroupHttpHandler {

    @Override
    protected final void handleRequest(ScriptTunnelSession session, HttpRequest request,
            MutableHttpResponse response, ChatGroup3 group) {
        // The three counts are read one after another, each as a decimal string.
        XmlNode rootNode = new XmlNode("online");
        rootNode.setAttribute("cn", String.valueOf(group.getOnlineUserCount()));
        rootNode.setAttribute("ln", String.valueOf(group.countOnline()));
        rootNode.setAttribute("rn", String.valueOf(group.getRoomCount()));

        responseHelper.addCacheHeaders(response);
        // The type is looked up by the ".xml" extension. With no match, no Content-Type header is
        // set.
        String mimeType = cgiAccess.getContentType(CgiAccess.getExtension("online.xml"));
        if (mimeType != null) {
            response.setHeader("Content-Type", mimeType);
        }
        response.setStatus(HttpResponseStatus.OK);

        IoBuffer content = rootNode.getBuffer();
        // Without a buffer nothing is sent, not even the status set above.
        if (content != null) {
            // The buffer ends with the '\0' of the socket protocol, which is not sent.
            content.limit(content.limit() - 1);
            response.setContent(content);
            session.sendResponse(response);
        }
    }
}
