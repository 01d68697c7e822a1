/*
 * Answers an auth URL test by echoing the stored request, with r as the result and lr as the
 * response code passed in.
 */
package unnamed;

import com.alsara.core.util.AuthResponseHandler;

final class TestAuthCallback extends AuthResponseHandler {

	private XmlNode message;

	public TestAuthCallback(AuthUrlHandler authUrlHandler, BuddySession session, String host, XmlNode message) {
		super(session, host);
		this.message = message;
	}

	public final void onResult(int responseCode, Exception ex) {
		try {
			int resultCode = 1;

			XmlNode responseRoot = message.clone();

			try {
				// No exception gives 0, ChatException gives 3, ValidationException gives 2, and
				// anything else gives 1. When there is an exception, em carries its message.
				if (ex != null) {
					if (ex instanceof ChatException)
						resultCode = 3;
					else if (ex instanceof ValidationException)
						resultCode = 2;

					responseRoot.setAttribute("em", ex.getMessage());
				} else {
					resultCode = 0;
				}

			} catch (Exception e) {
				resultCode = 1;
			}

			responseRoot.setAttribute("r", String.valueOf(resultCode));
			responseRoot.setAttribute("lr", String.valueOf(responseCode));
			session.getSender().send(responseRoot);
		} catch (Exception e) {
			AuthUrlHandler.log.error("Test auth url callback execute method catched error: " + e);
		}
	}
}
