package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Limits how often a session may send the messages a subclass picks out.
 * </p>
 * <p>
 * One instance serves every session; the time of the last message let through is kept in an
 * attribute of the session.
 * </p>
 */
public abstract class RateLimitFilter {

	/**
	 * Least time between two limited messages of one session, in milliseconds.
	 */
	private final long timeLimit;

	private final Set allowedTokens = new HashSet();

	public RateLimitFilter(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public final void addAllowedToken(String token) {
		allowedTokens.add(token);
	}

	public final boolean isAllowedToken(String token) {
		return allowedTokens.contains(token);
	}

	/**
	 * @return true if the message is subject to the limit
	 */
	public abstract boolean isAllowedMessage(XmlNode msg);

	/**
	 * @return false if the message is limited and comes sooner than the time limit after the last
	 *         one let through on this session
	 */
	public final boolean accept(IoSession session, XmlNode msg) {
		if (!isAllowedMessage(msg)) {
			return true;
		}
		long now = System.currentTimeMillis();
		// The filter instance is the attribute key, so each filter keeps its own time per session.
		Long last = (Long) session.getAttribute(this);
		// The first limited message of a session always passes. A refused message does not move
		// the time, so with a limit of 1000 and a last pass at 5000, 5600 is refused and 6000
		// passes.
		if (last != null && now - last.longValue() < timeLimit) {
			return false;
		}
		session.setAttribute(this, Long.valueOf(now));
		return true;
	}
}
