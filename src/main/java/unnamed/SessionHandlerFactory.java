package unnamed;

import org.apache.mina.common.IoSession;

import com.alsara.core.http.ScriptTunnelSession;

/**
 * Builds the handler of each HTTP session.
 */
public final class SessionHandlerFactory extends AbstractHttpResponseHandler {

	@Override
	public final SessionHandler getHandler(IoSession session) {
		// listeners and throttleFilter are the factory's own objects, shared by every session
		// built here.
		return new ThrottledHttpSession(new ScriptTunnelSession(session), listeners, throttleFilter, writeThrottleFilter,
				getResponseFormatter(), getResponseCache());
	}
}
