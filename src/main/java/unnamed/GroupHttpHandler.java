/*
 * Base class for HTTP handlers that act on one chat group. The group named by the "group"
 * parameter is looked up, with "default" when the parameter is missing. A host allowed for that
 * group is passed to the subclass's handleRequest; an unknown group gets a not-found response and
 * a refused host a forbidden one. The session is released after whichever branch ran.
 */
package unnamed;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.MutableHttpResponse;

import com.alsara.core.http.ScriptTunnelSession;

public abstract class GroupHttpHandler extends DataApiRequestHandler {

    public final void handle(SessionHandler handler, Object message) {
        ThrottledHttpSession httpHandler = (ThrottledHttpSession) handler;
        ScriptTunnelSession session = (ScriptTunnelSession) httpHandler.getSession();
        HttpRequest request = (HttpRequest) message;
        DefaultHttpResponse response = new DefaultHttpResponse();
        ChatGroup3 group;

        String grpName = "default";
        // Only a missing parameter falls back to "default"; an empty value such as "group=" is
        // looked up as given.
        if (request.getParameter("group") != null) grpName = request.getParameter("group");
        if ((group = ChatGroup3.findGroup(grpName)) != null) {
            if (isAllowedHost(session, group)) handleRequest(session, request, response, group);
            else sendForbidden(session, request, response);
        } else {
            sendNotFound(session, request, response);
        }
        // Release follows every branch, so subclasses have to finish with the session before
        // handleRequest returns.
        session.release();
    }

    protected abstract void handleRequest(ScriptTunnelSession session, HttpRequest httpRequest, MutableHttpResponse mutableHttpResponse, ChatGroup3 group);
}
