/*
 * Logs at error level a message for which no service was found, with the sender's remote address;
 * the message is not answered and the session stays open.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNotFoundHandler implements CommandHandler2 {

    private static final Logger log = LoggerFactory
            .getLogger(ServiceNotFoundHandler.class);

    public ServiceNotFoundHandler() {
    }

    public final void handle(SessionHandler sessionHandler, Object message) {
        StringBuilder comment = new StringBuilder();
        comment.append("Error message processing from :").append(
                sessionHandler.getSession().getRemoteAddress());
        comment.append(" ,service not found -- ").append(message);
        log.error(comment.toString());
    }
}
