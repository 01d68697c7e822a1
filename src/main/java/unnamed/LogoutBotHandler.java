/*
 * Lets a verified, logged-in user of a group with remote control enabled ask the bot named in "a"
 * to log out. The handler does nothing when the server mode is 3. The bot connection receives a
 * BLO node with its level in t and its nickname in a. If sendMessage returns false, the user is
 * sent LogoutHandler's message with code 1; when no bot is found, nothing is sent.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class LogoutBotHandler extends AuthenticatedHandler {

    private static final Logger LOG = Logger.getLogger(LogoutBotHandler.class);

    @Override
    public final void handle(SessionHandler handler, Object message) {
        boolean isVirtualOp = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;
        if (isVirtualOp) {
            return;
        }

        ClientSession session = handler.getSession();
        XmlNode request = (XmlNode) message;
        BuddySession buddy;
        if ((buddy = authenticate(handler, message)) == null) return;
        if (!buddy.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }
        ChatGroup3 group = buddy.getServer();
        String name = buddy.getName();

        if (!buddy.isVerified()) {
            LOG.warn(new StringBuilder("Logout bot, no permission - ").append(name).toString());
            return;
        }
        if (!group.isRemoteControllerEnabled()) return;
        String botName = request.getChild("a").getText();

        ClientConnection bot;
        if ((bot = ServerBootstrap.findAppByTypeAndName(0, botName)) != null) {
            // Despite its name, clonedNode is a new BLO node built from the bot connection's own
            // level and nickname.
            XmlNode clonedNode = new XmlNode("BLO");
            clonedNode.setAttribute("t", new StringBuilder(String.valueOf(bot.getLevel())).toString());
            clonedNode.setAttribute("a", bot.getNickname());
            if (!bot.sendMessage(clonedNode)) {
                buddy.getSender().send(LogoutHandler.buildLobMessage(botName, 1));
            }
        }
    }
}
