/*
 * Routes one incoming message through an ordered list of RouteHandlers until one returns true. If
 * none claims it, the ServiceNotFoundHandler handles it. Any exception from either path goes to
 * the MessageErrorHandler.
 */
package unnamed;

import java.util.Vector;

public final class HandlerChain {
	/**
	 * The order of addHandler calls sets priority: earlier handlers get the first chance to claim
	 * a message.
	 */
	private Vector handlers = new Vector();
	private ServiceNotFoundHandler fallbackHandler = null;
	private MessageErrorHandler errorHandler = null;
	
	public HandlerChain() {
		this(new ServiceNotFoundHandler(), new MessageErrorHandler());
	}
	
	private HandlerChain(ServiceNotFoundHandler fallbackHandler, MessageErrorHandler errorHandler) {
		this.fallbackHandler = fallbackHandler;
		this.errorHandler = errorHandler;
	}
	
	public final void addHandler(RouteHandler handler) {
		this.handlers.add(handler);
	}
	
	public final void dispatch(SessionHandler handler, Object message) {
		boolean success = false;
		// The size is read once, so handlers added during a dispatch are not consulted in that
		// call.
		int size = this.handlers.size();
		
		try {
			for (int i = 0; i < size; i++) {
				RouteHandler currentHandler = (RouteHandler) handlers.get(i);
				
				boolean s = currentHandler.handle(handler, message);
				
				if (s) {
					success = true;
					break;
				}
			}
			
			if (!success) {
				fallbackHandler.handle(handler, message);
			}
		} catch (Exception ex) {
			this.errorHandler.handleError(handler, message, ex);
		}
	}
}
