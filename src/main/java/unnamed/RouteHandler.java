package unnamed;

public abstract class RouteHandler {
	/*
	 * If the command successfully handled, return true. Otherwise return false.
	 */
	public abstract boolean handle(SessionHandler handler,Object message);

	/*
	 * routes of the handler
	 */
	private HandlerRegistry routes;

	public final HandlerRegistry getRoutes() {
		return routes;
	}

	public final void setRoutes(HandlerRegistry routes) {
		this.routes = routes;
	}

	
}
