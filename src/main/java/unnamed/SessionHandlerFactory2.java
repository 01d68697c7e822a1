package unnamed;

import java.util.Vector;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.traffic.WriteThrottleFilter;
import org.apache.mina.handler.multiton.SingleSessionIoHandlerFactory;

/**
 * Builds the SessionHandler of each new session of one listener, and holds what they all share:
 * the message handler and the filters.
 */
public abstract class SessionHandlerFactory2 implements SingleSessionIoHandlerFactory {

	/**
	 * The message handler, passed by reference to every SessionHandler.
	 */
	protected Vector listeners = new Vector();

	/**
	 * Null until a filter is added.
	 */
	protected ConnectionThrottleFilter throttleFilter;

	protected WriteThrottleFilter writeThrottleFilter;

	public abstract SessionHandler getHandler(IoSession session);

	public final void setMessageHandler(MessageHandler handler) {
		// The same Vector is cleared and refilled, so sessions already holding it see the new
		// handler.
		listeners.clear();
		listeners.add(handler);
	}

	public final void addFilter(RateLimitFilter filter) {
		// The filter holder is created on the first call. A session built before that holds null
		// and gets no rate filtering.
		if (throttleFilter == null) {
			throttleFilter = new ConnectionThrottleFilter();
		}
		throttleFilter.addFilter(filter);
	}

	public final void setThrottleFilter(WriteThrottleFilter filter) {
		// A replaced filter reaches only sessions built afterwards.
		this.writeThrottleFilter = filter;
	}
}
