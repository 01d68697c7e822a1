/*
 * Lets a verified, logged-in user of a group with remote control enabled change a bot's id,
 * password and enabled flag through ServerBootstrap.authorizeClient. The request is then echoed
 * back with the result code in attribute r. The handler does nothing when the server mode is 3.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class EditBotHandler extends AuthenticatedHandler {

    private static final Logger LOG = Logger.getLogger(EditBotHandler.class);

    @Override
    public final void handle(SessionHandler handler, Object message) {
        boolean isVirtualOp = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;
        if (isVirtualOp) {
            return;
        }

        ClientSession session = handler.getSession();
        XmlNode request = (XmlNode) message;
        BuddySession buddy;
        // When authenticate returns null, handling stops with no reply from this method.
        if ((buddy = authenticate(handler, message)) == null) return;
        if (!buddy.isLoggedIn()) {
            // An authenticated session that is not logged in is closed rather than answered.
            ConnectionCloser.closeSession(session);
            return;
        }
        ChatGroup3 group = buddy.getServer();
        String name = buddy.getName();

        // An unverified user gets only a warning in the log; no reply is sent.
        if (!buddy.isVerified()) {
            LOG.warn(new StringBuilder("Edit bot, no permission - ").append(name).toString());
            return;
        }
        if (!group.isRemoteControllerEnabled()) return;
        String botId = request.getChild("id").getText();
        String botPassword = request.getChild("p").getText();

        boolean enabled = true;
        // Without "e" the bot stays enabled. When "e" is present, only "1" enables it, so "0" or
        // "true" disables it.
        if (request.getChild("e") != null) enabled = request.getChild("e").getText().equalsIgnoreCase("1");

        int edittedErrorCode = ServerBootstrap.authorizeClient(botId, botPassword, enabled, group.getMonitorRegistry());

        XmlNode clonedNode = request.clone();
        // The reply is a clone of the request with r set, for example r="0", so the client
        // receives its own fields back alongside the code.
        clonedNode.setAttribute("r", new StringBuilder(String.valueOf(edittedErrorCode)).toString());
        buddy.getSender().send(clonedNode);
    }
}
