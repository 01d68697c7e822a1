/*
 * Routes an HTTP request by the path part of its URI. The route found for that path runs only when
 * it is an UploadHandler, and the method returns true only then. It returns false when no route
 * matches or the route is another handler type.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

public final class HttpPathHandler extends RouteHandler
{
	@Override
	public final boolean handle(final SessionHandler sessionHandler, final Object message) {
		boolean flag = false;
		final HttpRequest request;
		final String path = (request = (HttpRequest)message).getRequestUri().getPath();
		final RequestPath requestPath = new RequestPath(path);
		final String keyStr = requestPath.getPath();
		final CommandHandler ch;
		if ((ch = this.getRoutes().find(keyStr)) != null && ch instanceof UploadHandler) {
			ch.handle(sessionHandler, message);
			flag = true;
		}
		return flag;
	}
}
