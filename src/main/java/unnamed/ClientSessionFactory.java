package unnamed;

import org.apache.mina.common.IoSession;

/**
 * Builds the handler of each XML socket session.
 */
public final class ClientSessionFactory extends SessionHandlerFactory2 {

	@Override
	public final SessionHandler getHandler(IoSession session) {
		// Each session gets its own handler, sharing the factory's listeners and both throttle
		// filters.
		return new ConnectionSetupHandler(new MinaClientSession(session), listeners, throttleFilter, writeThrottleFilter);
	}
}
