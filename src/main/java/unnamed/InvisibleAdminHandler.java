/*
 * Turns the invisible-admin module of a verified user's group on or off, but only when the gateway
 * config allows it. The choice is stored both in the group's server XML document and in memory.
 * The request's e child decides the new state, with exactly 1 meaning on. The request is echoed
 * back with a result attribute whose value also indexes RESULT_MESSAGES for the debug log line.
 */
package unnamed;

import com.alsara.core.util.XmlDocuments;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class InvisibleAdminHandler extends AuthenticatedHandler {
    private static final Logger log = Logger.getLogger(InvisibleAdminHandler.class);

    /**
     * These codes double as indexes into RESULT_MESSAGES, so their values must stay in step with
     * its order.
     */
    private static int RESULT_SUCCESS = 0;
    private static int RESULT_ERROR = 1;
    private static int RESULT_NOT_ACTIVE = 2;

    /**
     * Result names used in the log message.<BR>
     */
    private static String[] RESULT_MESSAGES = new String[] {
        "EDIT_INVISIBLE_ADMIN_SUCCESS",
        "EDIT_INVISIBLE_ADMIN_ERROR",
        "EDIT_INVISIBLE_ADMIN_NOT_ACTIVE_MODULE"};

    @Override
    public final void handle(SessionHandler context, Object message) {
        ClientSession session = context.getSession();
        XmlNode packet = (XmlNode)message;
        XmlNode echo;
        BuddySession user;
        ChatGroup3 group;
        String name;
        int result = 0;

        // Make sure he alias is authenticated
        if ((user = authenticate(context, message)) == null) {
            return;
        }

        if (!user.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }

        group = user.getServer();
        name = user.getName();

        // Unverified users are only logged with a warning; they receive no echo at all.
        if (!user.isVerified()) {
            log.warn("Add admin, no permission - " + name);
            return;
        }
        else {
            try {
                if (group.getGateway().getConfig().isInvisibleAdminAllowed()) {
                    boolean enable = packet.getChild("e").getText().equals("1");
                    // Asking for the state already in effect counts as success and leaves both the
                    // document and the file untouched.
                    if (group.isInvisibleAdmin() != enable) {
                        synchronized (group.getSyncLock()) {
                            Element e = group.getDocument().getRootElement().getChild("Modules")
                                    .getChild("invisible-admin");

                            // The attribute is changed before writing because XmlDocuments.write
                            // saves the whole document. If the write fails, the attribute is set
                            // back from the in-memory flag, so the document and memory agree
                            // again.
                            e.setAttribute("enable", enable ? "On" : "Off");
                            // write into xml file
                            if (XmlDocuments.write(group.getDocument(),
                                                          group.getServerXmlPath())) {
                                // refresh to memory
                                group.setInvisibleAdmin(enable);
                                result = RESULT_SUCCESS;
                            }
                            else {
                                e.setAttribute("enable", group.isInvisibleAdmin() ? "On" : "Off");
                                result = RESULT_ERROR;
                            }
                        }
                    }
                    else {
                        result = RESULT_SUCCESS;
                    }
                }
                else {
                    result = RESULT_NOT_ACTIVE;
                }
            }
            catch (Exception e) {
                // Any exception, such as one raised while reading the request or walking the
                // document, gives result 1.
                result = RESULT_ERROR;
            }
        }

        echo = packet.clone();
        echo.setAttribute("result", result + "");
        user.getSender().send(echo);
        group.logDebug(user.getName() + "[ip:" + user.getSender().getRemoteAddress().getHostAddress() + "] edit invisible admin module -- " + RESULT_MESSAGES[result]);
    }
}
