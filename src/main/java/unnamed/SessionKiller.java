/*
 * Ends an API connection: sends a "k" node whose m attribute holds the mode, logs the mode name,
 * then closes once the notice is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

public class SessionKiller {

    private static final Logger LOG = Logger.getLogger(SessionKiller.class);

    public static int ACCESS_DENIED_MODE = 1;
    public static int SESSION_ID_ERROR_MODE = 2;

    /**
     * Indexed by mode, so mode must be 1 or 2; index 0 has only an empty name.
     */
    private static String[] MODE_NAMES = {"", "KILL_MODE_ACCESS_DENIED", "KILL_MODE_SESSION_ID_ERROR"};


    public static void kill(ClientSession session, int mode) {
        XmlNode node = new XmlNode("k");
        node.setAttribute("m", new StringBuilder(String.valueOf(mode)).toString());

        // The notice is sent before closing so the client learns the reason.
        session.send(node);

        LOG.error(new StringBuilder("kill api connection mode: ").append(MODE_NAMES[mode]).append(" -- ").append(session.getSession()).toString());

        session.closeAfterFlush();
    }
}
