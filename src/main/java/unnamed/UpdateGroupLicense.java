/*
 * Applies a licence update to a named group on behalf of an API session. After the licence-mode,
 * IP and session-ID checks, it copies optional flags from the request into a new UserInfo and
 * passes it to the bot manager's updateGroupLicense. It then echoes the request back with the
 * returned result code. A flag given as "1" becomes true and any other text false. Absent children
 * leave their fields unset, except the level, which defaults to 1.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

/**
 * 更新群組授權
 */
public class UpdateGroupLicense implements CommandHandler {

    /**
     * Handles an update-group-license request; it only runs in licence mode 3 and always closes
     * the connection after replying.
     */
    private static final Logger logger = Logger.getLogger(UpdateGroupLicense.class);

    @Override
	public final void handle(SessionHandler handler, Object message) {
        // In any licence mode other than 3 the request is dropped without a reply.
        if (ServerBootstrap.getCurrentServer().getConfig().getMode() != 3) {
            return;
        }

        ClientSession clientSession = handler.getSession();
        if (!IpAccessChecker.isAddressAllowed(clientSession)) {
            SessionKiller.kill(clientSession, SessionKiller.ACCESS_DENIED_MODE);
            return;
        }

        UserInfo userInfo = new UserInfo();

        XmlNode requestXmlNode = (XmlNode)message;
        String sid = requestXmlNode.getChild("sid").getText();
        SessionInfo sessionInfo = ServerContext.getSessionManager().findSession(sid);
        if (sessionInfo == null) {
            SessionKiller.kill(clientSession, SessionKiller.SESSION_ID_ERROR_MODE);
            return;
        }

        String groupName = requestXmlNode.getChild("g").getText().trim();

        // Child "l" is parsed as an int and passed to setGender; if it does not parse, setGender
        // is not called.
        if (requestXmlNode.getChild("l") != null) {
            int level = 0;
            try {
                level = Integer.parseInt(requestXmlNode.getChild("l").getText());
                userInfo.setGender(level);
            } catch (Exception exp) {
            }
        }

        // The boolean children map as written here: bl to setMuted, cn to setBanned, em to
        // setHidden, ec to setAdmin, av to setLocked, ia to setRecording, mc to setModerator, t to
        // setGuest, wb to setVisible, vac to setVip and rc to setActive.
        if (requestXmlNode.getChild("bl") != null) {
            boolean blocked = requestXmlNode.getChild("bl").getText().equals("1");
            userInfo.setMuted(blocked);
        }

        if (requestXmlNode.getChild("cn") != null) {
            boolean kicked = requestXmlNode.getChild("cn").getText().equals("1");
            userInfo.setBanned(kicked);
        }

        if (requestXmlNode.getChild("em") != null) {
            boolean hideMe = requestXmlNode.getChild("em").getText().equals("1");
            userInfo.setHidden(hideMe);
        }

        if (requestXmlNode.getChild("ec") != null) {
            boolean console = requestXmlNode.getChild("ec").getText().equals("1");
            userInfo.setAdmin(console);
        }

        if (requestXmlNode.getChild("av") != null) {
            boolean authenticated = requestXmlNode.getChild("av").getText().equals("1");
            userInfo.setLocked(authenticated);
        }

        if (requestXmlNode.getChild("ia") != null) {
            boolean ia_active = requestXmlNode.getChild("ia").getText().equals("1");
            userInfo.setRecording(ia_active);
        }

        if (requestXmlNode.getChild("mc") != null) {
            boolean mc_active = requestXmlNode.getChild("mc").getText().equals("1");
            userInfo.setModerator(mc_active);
        }

        if (requestXmlNode.getChild("t") != null) {
            boolean t_active = requestXmlNode.getChild("t").getText().equals("1");
            userInfo.setGuest(t_active);
        }

        if (requestXmlNode.getChild("wb") != null) {
            boolean wb_active = requestXmlNode.getChild("wb").getText().equals("1");
            userInfo.setVisible(wb_active);
        }

        if (requestXmlNode.getChild("vac") != null) {
            boolean vac_active = requestXmlNode.getChild("vac").getText().equals("1");
            userInfo.setVip(vac_active);
        }

        if (requestXmlNode.getChild("rc") != null) {
            boolean rc_active = requestXmlNode.getChild("rc").getText().equals("1");
            userInfo.setActive(rc_active);
        }

        // rcl falls back to 1 both when absent and when it does not parse. For example, "abc"
        // gives level 1 and "3" gives level 3.
        int rcl_level = 1;
        if (requestXmlNode.getChild("rcl") != null) {
            try {
                rcl_level = Integer.parseInt(requestXmlNode.getChild("rcl").getText());
            } catch (Exception e) {
                rcl_level = 1;
            }
        }
        userInfo.setLevel(rcl_level);

        int result = ServerContext.getBotManager().updateGroupLicense(groupName, userInfo);

        // The result indexes GroupManager.updateGroupLicenseMessages. Because of the try, an
        // out-of-range code or any other logging error skips only the log line, and the reply
        // still carries the result.
        try {
            StringBuffer log = new StringBuffer();
            log.append(sessionInfo.getTag());
            log.append("[").append(clientSession.getRemoteAddress().getHostAddress()).append("]");
            log.append(" update group license -- ");
            log.append(groupName).append(" -- ").append(GroupManager.updateGroupLicenseMessages[result]);
            ServerContext.getLogger().debug(log.toString());
        } catch (Exception exp) {
        }

        // The reply is a clone of the request with a result attribute added, so the client sees
        // its own fields echoed back.
        XmlNode responseXmlNode = requestXmlNode.clone();
        responseXmlNode.setAttribute("result", result + "");
        clientSession.send(responseXmlNode);
        // touch is reached only on the success path, after the reply is sent; rejected requests
        // return before it.
        sessionInfo.touch();
        clientSession.closeAfterFlush();
    }

}
