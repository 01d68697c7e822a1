/*
 * Logs a failed message at error level with the sender's remote address, the message and the
 * cause; nothing is sent back and the session is left as is.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageErrorHandler {

    private static final Logger log = LoggerFactory
            .getLogger(MessageErrorHandler.class);

    public MessageErrorHandler() {
    }

    public final void handleError(SessionHandler sessionHandler, Object message,
            Throwable cause) {
        StringBuilder comment = new StringBuilder();
        comment.append("Error message processing from :").append(
                sessionHandler.getSession().getRemoteAddress());
        comment.append(" ,error catched -- ").append(message);
        comment.append(" -- ").append(cause);

        log.error(comment.toString());
    }
}
