/*
 * Applies a verified admin's edits to a stored language file named in the request's "n" child. The
 * MAIN, ADMIN, AVATAR and MSNBOT sections of the request are each copied, entry by entry, as value
 * attributes into the matching section of the loaded language, which is then saved. After a
 * successful save, a cached bundle is reloaded. MSNBOT edits to the group's current language are
 * also pushed to the first active app connection as a BEL node. The requester gets the request
 * echoed with r=0 or r=1, and the outcome is logged.
 */
package unnamed;

import java.util.Iterator;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public final class EditLanguageHandler extends AuthenticatedHandler {

    private static final Logger log = Logger.getLogger(EditLanguageHandler.class);

    /**
     * These codes double as indexes into resultNames.
     */
    private static int successCode = 0, errorCode = 1;

    private static String resultNames[] = {"EDIT_LANG_SUCCESS", "EDIT_LANG_ERROR"};

    @Override
    public final void handle(SessionHandler context, Object msg) {

        ClientSession session = context.getSession();
        XmlNode node = (XmlNode) msg;
        XmlNode mainNode = null;
        XmlNode adminNode = null;
        XmlNode avatarNode = null;
        XmlNode msnBotNode = null;

        BuddySession client;
        int resultCode;

        if ((client = authenticate(context, msg)) == null) {
            return;
        }
        if (client.isLoggedIn() != true) {
            ConnectionCloser.closeSession(session);
            return;
        }

        ChatGroup3 server = client.getServer();
        String adminName = client.getName();
        if (!client.isVerified()) {
            log.warn("Edit language, no permission - " + adminName);
            return;
        }

        // The result starts as an error and becomes success only after a save succeeds.
        resultCode = errorCode;

        String languageCode = node.getChild("n").getText();
        // A later child with the same id replaces an earlier one, and children with other ids,
        // such as "n", are ignored.
        for (final Iterator iterator = node.getChildren().iterator(); iterator.hasNext();) {
            XmlNode child = (XmlNode) iterator.next();
            if (child.getId().equals("MAIN")) {
                mainNode = child;
                continue;
            } else if (child.getId().equals("ADMIN")) {
                adminNode = child;
                continue;
            } else if (child.getId().equals("AVATAR")) {
                avatarNode = child;
                continue;
            } else if (child.getId().equals("MSNBOT")) {
                msnBotNode = child;
            }
        }

        XmlNode language;
        // A language code that cannot be loaded gives an error, and nothing is saved.
        if ((language = server.getLanguageFiles().loadLanguage(languageCode)) == null) {
            resultCode = errorCode;
        } else {
            if (mainNode != null) {
                for (final Iterator iterator1 = mainNode.getChildren().iterator(); iterator1.hasNext();) {
                    XmlNode entry = (XmlNode) iterator1.next();
                    // Each entry's text comes from its "value" child and is written as the value
                    // attribute of the same-named entry under MAIN, which is created if missing.
                    String value = mainNode.getOrCreateChild(entry.getId()).getChild("value").getText();
                    language.getOrCreateChild("MAIN").getOrCreateChild(entry.getId()).setAttribute("value", value);
                }

            }
            if (adminNode != null) {
                for (final Iterator iterator2 = adminNode.getChildren().iterator(); iterator2.hasNext();) {
                    XmlNode entry = (XmlNode) iterator2.next();
                    String value = adminNode.getOrCreateChild(entry.getId()).getChild("value").getText();
                    language.getOrCreateChild("ADMIN").getOrCreateChild(entry.getId()).setAttribute("value", value);
                }

            }
            if (avatarNode != null) {
                for (final Iterator iterator3 = avatarNode.getChildren().iterator(); iterator3.hasNext();) {
                    XmlNode entry = (XmlNode) iterator3.next();
                    String value = avatarNode.getOrCreateChild(entry.getId()).getChild("value").getText();
                    // The request's AVATAR section is stored under VISUAL-AVATAR-CHAT.
                    language.getOrCreateChild("VISUAL-AVATAR-CHAT").getOrCreateChild(entry.getId()).setAttribute("value", value);
                }

            }
            if (msnBotNode != null) {
                for (final Iterator iterator4 = msnBotNode.getChildren().iterator(); iterator4.hasNext();) {
                    XmlNode entry = (XmlNode) iterator4.next();
                    String value = msnBotNode.getOrCreateChild(entry.getId()).getChild("value").getText();
                    // The request's MSNBOT section is stored under
                    // CHAT-ROOM-REMOTE-CONTROLLER-MSN-EDITION.
                    language.getOrCreateChild("CHAT-ROOM-REMOTE-CONTROLLER-MSN-EDITION").getOrCreateChild(entry.getId()).setAttribute("value", value);
                }

            }
            // A failed save leaves r=1, even though the loaded language object was already
            // changed.
            if (server.getLanguageFiles().saveLanguage(languageCode, language)) {
                // The bundle is reloaded only when already cached, so an uncached language is not
                // loaded here.
                if (server.getLanguageFiles().getMainCache().get(languageCode) != null) {
                    server.getLanguageFiles().loadBundle(0, languageCode, false);
                }

                // The push happens only with the remote controller enabled, an MSNBOT section
                // present and at least one active app.
                if ((server.isRemoteControllerEnabled() && msnBotNode != null) && (ServerBootstrap.getActiveApps()).length > 0) {
                    String lt = server.getClientXmlLoader().buildReverseMaps();
                    // The "*" code counts as "en", so edits to "en" are pushed in that case.
                    if (lt.equals("*")) {
                        lt = "en";
                    }
                    if (lt.equalsIgnoreCase(languageCode)) {
                        ClientConnection appConnection = ServerBootstrap.getActiveApps()[0];
                        XmlNode groupNode = new XmlNode("BEL");
                        groupNode.setAttribute("gpn", server.getGroupName());
                        groupNode.setAttribute("lt", lt);
                        XmlNode langNode = new XmlNode("lang");
                        langNode.addChild(server.getLanguageFiles().loadBundle(3, languageCode, true));
                        groupNode.addChild(langNode);
                        // An app without a session is skipped, and the result is still success.
                        if (appConnection.getSession() != null) {
                            appConnection.sendMessage(groupNode);
                        }
                    }
                }
                resultCode = successCode;
            }
        }
        XmlNode reply = node.clone();
        reply.setAttribute("r", (new StringBuilder()).append(resultCode).toString());
        client.getSender().send(reply);

        // For example, result 1 logs EDIT_LANG_ERROR.
        String message = (new StringBuilder()).append(client.getName()).append("[ip:").append(client.getSender().getRemoteAddress().getHostAddress()).append("] edit language ").append(" -- ").append(resultNames[resultCode]).toString();
        server.logDebug(message);
    }

}
