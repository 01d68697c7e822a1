package unnamed;

import org.apache.mina.filter.traffic.WriteThrottleFilter;
import org.apache.mina.handler.multiton.SingleSessionIoHandlerDelegate;

/**
 * The IoHandler of a listener: each session gets its own SessionHandler from the factory.
 */
public class SessionHandlerDelegate extends SingleSessionIoHandlerDelegate {

	private final SessionHandlerFactory2 factory;

	public SessionHandlerDelegate(SessionHandlerFactory2 factory) {
		// The factory is kept so these setters can reach it. Every session of this listener gets
		// its handler from it.
		super(factory);
		this.factory = factory;
	}

	public final void setMessageHandler(MessageHandler handler) {
		factory.setMessageHandler(handler);
	}

	public final void addFilter(RateLimitFilter filter) {
		factory.addFilter(filter);
	}

	public final void setThrottleFilter(WriteThrottleFilter filter) {
		factory.setThrottleFilter(filter);
	}
}
