package unnamed;

import java.util.Iterator;
import java.util.Vector;

import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

/**
 * Drops the received messages that one of its rate limit filters refuses.
 */
public final class ConnectionThrottleFilter extends IoFilterAdapter {

	private final Vector filters = new Vector();

	public final void addFilter(RateLimitFilter filter) {
		filters.add(filter);
	}

	@Override
	public final void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
		// Only XmlNode messages are checked; any other message passes straight on.
		if (message instanceof XmlNode) {
			Iterator it = filters.iterator();
			while (it.hasNext()) {
				// Filters run in the order they were added; the first refusal drops the message
				// with no reply.
				if (!((RateLimitFilter) it.next()).accept(session, (XmlNode) message)) {
					return;
				}
			}
		}
		nextFilter.messageReceived(session, message);
	}
}
