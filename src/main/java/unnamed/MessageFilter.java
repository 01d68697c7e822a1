package unnamed;

/**
 * Message Filter for message flooding.
 * </p>
 * <p>
 * Applies to the Enter, CRoom and TalkMsg tokens.
 * </p>
 * 
 */
public final class MessageFilter extends RateLimitFilter {
	/**
	 * Construct message filter with time limits.
	 * 
	 * @param timeLimit - the time limit, in milliseconds.
	 */
	public MessageFilter(long timeLimit) {
		// Messages with any other token are not allowed by this filter.
		super(timeLimit);
		/** add the allowed tokens. * */
		addAllowedToken("Enter");
		addAllowedToken("CRoom");
		addAllowedToken("TalkMsg");
	}

	@Override
	public final boolean isAllowedMessage(XmlNode msg) {
		final String token = msg.getId();
		/** check if allow it by the token. * */
		boolean allowed = msg != null && isAllowedToken(token);
		/** a TalkMsg with p=1 is excluded. * */
		if (allowed && token.equals("TalkMsg")) {
			boolean proxyPoint = false;
			// A TalkMsg with no p child counts as not 1, so it stays allowed.
			if (msg.getChild("p") != null) {
				proxyPoint = msg.getChild("p").getText().equals("1");
			}
			if (proxyPoint) {
				return false;
			}
		}

		return allowed;
	}
}
