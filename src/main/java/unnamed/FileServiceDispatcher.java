/*
 * Routes an HTTP request to a FileServiceHandler. The URI path is normalised through RequestPath
 * and looked up in the registry, falling back to the route named fileservice. It returns true only
 * when a FileServiceHandler was found and invoked.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

public final class FileServiceDispatcher extends RouteHandler {
	@Override
	public final boolean handle(SessionHandler handler, Object message) {
		boolean result = false;
		HttpRequest request = (HttpRequest)message;
		String url = request.getRequestUri().getPath();
		RequestPath path = new RequestPath(url);
		url = path.getPath();
		
		CommandHandler command = getRoutes().find(url);
		if (command == null) {
			command = getRoutes().find("fileservice");
		}
		// A route that resolves to any other handler type is ignored, so the dispatcher returns
		// false rather than running it.
		if (!(command instanceof FileServiceHandler)) {
			command = null;
		}
        if (command != null) {
        	command.handle(handler,message);
        	result = true;
        }
        return result;
	}
}
