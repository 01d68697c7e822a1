/*
 * Handles a request to add an administrator account once the caller passes authentication, login
 * and verification checks. The new account is appended as a user element with an MD5-encoded
 * password to the server's shared XML document, and the document is written to disk. Only when
 * that write succeeds is the admin also registered in memory and its name blocked. The reply
 * echoes the request with the password blanked and a numeric result. Success is broadcast to
 * clients in ServerBootstrap.stateFour, and a failure goes only to the requester.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

public class AddAdminHandler2 extends AuthenticatedHandler {

    private static final Logger log = Logger.getLogger(AddAdminHandler2.class);

    /**
     * Indexed by the numeric result code, so position 0 is success, 1 an existing admin and 2 an
     * error; reordering would mislabel the log line.
     */
    private static String resultCodes[] = {"ADD_ADMIN_SUCCESS", "ADD_ADMIN_ALREADY_EXIST", "ADD_ADMIN_ERROR",
            "ADD_ADMIN_USERID_ALREADY_EXIST"};

    @Override
    public final void handle(SessionHandler context, Object msg) {

        ClientSession session = context.getSession();
        XmlNode node = (XmlNode) msg;
        Document document;
        Element root;
        Element adminElement;
        Element userElement;
        XmlNode reply;
        BuddySession client;
        int resultCode = 0;

        // A null from authenticate means the request was rejected, and the handler stops without
        // sending any reply.
        if ((client = authenticate(context, msg)) == null) {
            return;
        }

        if (client.isLoggedIn() != true) {
            ConnectionCloser.closeSession(session);
            return;
        }

        ChatGroup3 server = client.getServer();
        String adminName = client.getName();
        // An unverified client gets no reply at all; only a warning is logged.
        if (!client.isVerified()) {
            log.warn("Add admin, no permission - " + adminName);
            return;
        }

        String id = node.getChild("id").getText();
        String password = node.getChild("pwd").getText();
        String message;

        // An empty password gives error code 2 without touching the document.
        if (password.length() == 0) {
            resultCode = 2;
        } else {
            if (server.getAdminUser(id) == null) {
                // The edit, the write and any rollback all happen under the server's sync lock, so
                // they act as one step for other code that takes the same lock.
                synchronized (server.getSyncLock()) {
                    document = server.getDocument();
                    root = document.getRootElement();
                    adminElement = root.getChild("Users").getChild("admin");

                    userElement = new Element("user");
                    userElement.setAttribute("name", id);
                    // The password is stored only in MD5-encoded, lowercased form, and the same
                    // string is given to the in-memory admin record.
                    String encodedPassword = ServerBootstrap.md5Digest.encrypt(password).toLowerCase();
                    userElement.setAttribute("passwd", encodedPassword);
                    userElement.setAttribute("md5", "On");
                    adminElement.addContent(userElement);

                    // In-memory registration follows the file write, so memory never holds an
                    // admin the file lacks.
                    if (XmlDocuments.write(server.getDocument(), server.getServerXmlPath())) {
                        server.addAdminUser(new ParamMatcher(id, encodedPassword, true));
                        server.addBlockedName(id);
                    } else {
                        // A failed write removes the element again, so the in-memory document
                        // matches the file, and reports code 2.
                        adminElement.removeContent(userElement);
                        resultCode = 2;
                    }

                }
            } else {
                resultCode = 1;
            }
        }

        reply = node.clone();
        // The password is cleared before the reply is sent or broadcast.
        reply.getChild("pwd").setText("");
        // For example, an id that is already an admin gives result="1".
        reply.setAttribute("result", (new StringBuilder()).append(resultCode).toString());
        if (resultCode == 0) {
            server.roomBroadcaster.broadcastToType(reply, ServerBootstrap.stateFour);
        } else {
            // Send failures are swallowed, so the log line below is still written.
            try {
                client.getSender().send(reply);
            } catch (Exception e) {
            }
        }

        // resultCodes[resultCode] turns the code into text, e.g. 1 becomes
        // ADD_ADMIN_ALREADY_EXIST.
        message = (new StringBuilder()).append(client.getName()).append("[ip:").append(client.getSender().getRemoteAddress().getHostAddress()).append("] add admin ").append(adminName).append(" -- ").append(resultCodes[resultCode]).toString();
        server.logDebug(message);

    }

}
