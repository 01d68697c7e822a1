/*
 * Handles a request to change the group's language. It first checks that the sender is
 * authenticated, logged in, tied to a group and verified. Then, under the group's sync lock, it
 * writes the new value into the group's settings, reloads them and loads language bundle 0. On
 * success, when remote control is on and an app is active, bundle 3 goes to the first active app.
 * The request is echoed back with r set to the result, which also indexes langResults for the log
 * line.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

public class ChangeLanguageHandler extends AuthenticatedHandler {
    private static final Logger log = Logger.getLogger(ChangeLanguageHandler.class);

    /**
     * Indexed by the result code: 0 means the settings reloaded and bundle 0 was found, 1 covers
     * every other outcome.
     */
    private static String[] langResults = { "CHANGE_LANG_SUCCESS", "CHANGE_LANG_ERROR" };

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
        if ((user = authenticate(context, message)) == null)
            return;

        // An authenticated user who is not logged in loses the session; the checks after this
        // return without sending any echo.
        if (!user.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }

        group = user.getServer();
        name = user.getName();

        if (group == null) {
            return;
        }
        if (!user.isVerified()) {
            log.warn("Change language, no permission - " + name);
            return;
        }

        // Starts at 1, the error code, so only a full success inside the lock below brings it back
        // to 0.
        result = 1;

        final String language = packet.getChild("l").getText();

        /**
         *  Save the new language value
         */
        synchronized (group.getSyncLock()) {
            // Reading, editing and reloading the settings happen under one lock, so another holder
            // of the same lock cannot run between the read and the reload.
            XmlNode packetUpdate = group.getClientXmlLoader().readSettings();
            packetUpdate.getChild("language").setAttribute("value", language);

            if (group.getClientXmlLoader().loadFromFile(packetUpdate)) {
                group.getClientXmlLoader().setLanguage(language);
                group.getClientXmlLoader().setPendingSave(false);

                XmlNode langPackage = group.getLanguageFiles().loadBundle(0, language, true);

                // When the settings reloaded but no bundle 0 exists for the language, the result
                // stays 1 even though the language was already set.
                if (langPackage != null) {
                    result = 0;
                }
            }
        }

        // Only when a robot is connected, as EditLanguageHandler checks.
        if (result == 0 && group.isRemoteControllerEnabled() && ServerBootstrap.getActiveApps().length > 0) {
            ClientConnection bel = ServerBootstrap.getActiveApps()[0];
        	XmlNode belPackage = new XmlNode("BEL");
        	belPackage.setAttribute("gpn", group.getGroupName());
        	belPackage.setAttribute("lt", language);

        	XmlNode langPackage = new XmlNode("lang");
        	langPackage.addChild(group.getLanguageFiles().loadBundle(3, language, true));

        	belPackage.addChild(langPackage);

        	if (bel.getSession() != null) {
        	    bel.sendMessage(belPackage);
        	}
        }

        echo = packet.clone();
        // For example a successful change echoes r="0" and logs CHANGE_LANG_SUCCESS; a failed
        // reload echoes r="1" and logs CHANGE_LANG_ERROR.
        echo.setAttribute("r", result+"");
        user.getSender().send(echo);
        group.logDebug(user.getName() + "[ip:" + user.getSender().getRemoteAddress().getHostAddress() + "] change language value -- " + langResults[result] );
    }
}
