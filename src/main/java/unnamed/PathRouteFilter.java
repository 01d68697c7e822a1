/*
 * Claims an HTTP request when its path resolves to a registered command handler that is a
 * DataApiRequestHandler. It runs that handler and returns true. Otherwise it returns false so
 * HandlerChain tries the next route.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

/**
 * 根据路径分发指令。
 */

public final class PathRouteFilter extends RouteHandler {
    @Override
    public final boolean handle(SessionHandler s, Object o) {
        boolean success = false;
        HttpRequest req = (HttpRequest) o;
        String path = req.getRequestUri().getPath();
        RequestPath p = new RequestPath(path);
        String cmd = p.getPath();
        CommandHandler handler = this.getRoutes().find(cmd);

        // A handler of any other type is not run, even when the path matches it.
        if (handler != null && handler instanceof DataApiRequestHandler) {
            handler.handle(s, o);
            success = true;
        }
        
        return success;
    }
}
