/*
 * Handles a login from a bot application connection found by numeric type "t" and name "a". Only
 * an enabled connection from localhost is accepted. On the first login the session is moved out of
 * ConnectionAcceptTask.connectionsBySession and bound to the connection, and any later session
 * that differs from the bound one is closed. A request without an "r" child gets a reply listing
 * each chat group with its language code and language bundle, with result 0. Unless the server
 * mode is 2 or 3, the result is also broadcast to stateFour clients.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class BotLoginHandler implements CommandHandler {

    private final Logger log = Logger.getLogger(BotLoginHandler.class);

    public final void handle(SessionHandler context, Object message) {
        int resultCode = 1;
        ClientSession session = context.getSession();
        XmlNode node = (XmlNode) message;
        // A non-numeric "t" throws NumberFormatException out of the handler.
        int type = Integer.parseInt(node.getChild("t").getText());
        String botName = node.getChild("a").getText();

        ClientConnection conn = ServerBootstrap.findAppByTypeAndName(type, botName);
        // The reply is cloned before any checks so every result echoes the original request.
        final XmlNode reply = node.clone();

        if (conn != null) {
            if (conn.isEnabled()) {
                // A non-local session is closed with no reply.
                if (!ServerBootstrap.isLocalhost(session)) {
                    session.closeSession(0);
                    return;
                }

                if (conn.getSession() == null) {
                    // When binding for the first time, the session must still be waiting in the
                    // accept map. Removing it both checks this and claims the session; if it was
                    // absent, the session is closed.
                    if (ConnectionAcceptTask.connectionsBySession.remove(session) == null) {
                        log.warn("Invalid bot message -- login, connection close");
                        session.closeSession(0);
                        return;
                    }

                    // The session's attachment becomes the underlying session id as a Long.
                    session.setAttachment(Long.valueOf(session.getSession().getId()));
                    conn.setSession(session);
                }

                // After binding, getSession() is non-null, so a session other than the bound one
                // is closed here.
                if (!conn.getSession().equals(session)) {
                    log.warn("Invalid bot message -- login, connection close");
                    session.closeSession(0);
                    return;
                } else {
                    // Without an "r" child the group listing is built and the result becomes 0;
                    // with one, the reply carries no groups and r stays 1.
                    if (node.getChild("r") == null) {
                        conn.markPending();
                        for (final ChatGroup3 group : ChatGroup3.getAllGroups()) {

                            XmlNode groupNode = new XmlNode("g");
                            groupNode.setAttribute("gpn", group.getGroupName());

                            String lt = group.getClientXmlLoader().buildReverseMaps();
                            // A "*" language code is sent as "en".
                            if (lt.equals("*")) {
                                lt = "en";
                            }
                            groupNode.setAttribute("lt", lt);

                            XmlNode langNode = new XmlNode("lang");
                            langNode.addChild(group.getLanguageFiles().loadBundle(3, lt, true));
                            groupNode.addChild(langNode);
                            reply.addChild(groupNode);
                        }

                        // When no group is named "default", an entry with that name and an English
                        // bundle from a new LanguageFiles is appended.
                        if (ChatGroup3.findGroup("default") == null) {

                            String charset = "default";

                            LanguageFiles languageManager = new LanguageFiles(charset);

                            XmlNode groupNode = new XmlNode("g");
                            groupNode.setAttribute("gpn", charset);

                            String lt = "en";

                            groupNode.setAttribute("lt", lt);

                            XmlNode langNode = new XmlNode("lang");
                            langNode.addChild(languageManager.loadBundle(3, lt, true));
                            groupNode.addChild(langNode);
                            reply.addChild(groupNode);
                        }

                        resultCode = 0;
                    }
                }
            }

            // A disabled connection also reaches this point and gets r=1.
            reply.setAttribute("r", (new StringBuilder()).append(resultCode).toString());
            session.send(reply);
            // Modes 2 and 3 stop after the direct reply and skip the broadcast.
            if (ServerBootstrap.getCurrentServer().getConfig().getMode() == 3 || ServerBootstrap.getCurrentServer().getConfig().getMode() == 2) {
                return;
            }
            // The broadcast goes through the first group's broadcaster.
            final ChatGroup3 server = ChatGroup3.getAllGroups()[0];
            server.roomBroadcaster.broadcastToType(buildBotReply(botName, resultCode), ServerBootstrap.stateFour);

        } else {
            // An unknown bot only produces a warning; there is no reply and the session stays
            // open.
            log.warn("Invalid bot message -- login, connection close");
        }
    }

    /**
     * Builds an LB node with the bot name in "a" and the result in "r"; for example, ("bot", 0)
     * gives a="bot" r="0".
     */
    public static XmlNode buildBotReply(String name, int resultCode) {
        final XmlNode reply = new XmlNode("LB");
        reply.setAttribute("a", name);
        reply.setAttribute("r", (new StringBuilder()).append(resultCode).toString());
        return reply;

    }
}
