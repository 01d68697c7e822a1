/*
 * Handles a verified user's request to replace the visual avatar chat module settings of their
 * server. The request's e attribute and children build a new module object, which is swapped into
 * the Modules element of the server document and written to disk; only a successful write installs
 * it on the server. The request is echoed back with a numeric result, and the outcome is logged
 * under its message name.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

public final class VisualAvatarChatHandler extends AuthenticatedHandler {
    private static final Logger log = Logger.getLogger(VisualAvatarChatHandler.class);
    /**
     * Message names indexed by result code, so each code must equal its position here.
     */
    private static String resultMessages[];
    private static int RESULT_SUCCESS;
    private static int RESULT_ERROR;
    private static int RESULT_NOT_ACTIVE;

    @Override
    public final void handle(SessionHandler handler, Object obj) {
        ClientSession session = handler.getSession();
        XmlNode xmlnode = (XmlNode) obj;
        BuddySession loginer = authenticate(handler, obj);
        if (loginer == null)
            return;
        if (!loginer.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }
        ChatGroup3 chatgroup = loginer.getServer();
        String loginerName = loginer.getName();
        // Unverified users get only a log warning and no reply.
        if (!loginer.isVerified()) {
            log.warn((new StringBuilder()).append("edit visual avatar chat module, no permission - ").append(loginerName).toString());
            return;
        }
        int result = 0;
        try {
            BoxConfig config = chatgroup.getGateway().getConfig();
            if (config.allowsVisualAvatar()) {
                // The edit, write and swap run under the server's sync lock, so they do not
                // interleave with other holders of that lock.
                synchronized (chatgroup.getSyncLock()) {
                    VisualAvatarChat visualAvatarChat = new VisualAvatarChat(chatgroup);
                    // The module is built only from the request; nothing is copied from the
                    // current one.
                    visualAvatarChat.clear();
                    String enable = xmlnode.getAttribute("e").getValue();
                    visualAvatarChat.setEnabled(enable.equalsIgnoreCase("1"));
                    visualAvatarChat.loadFromMessages(xmlnode.getChildren());
                    // The old element is removed before the new one is appended, so the written
                    // document holds only the new settings.
                    Element modules = chatgroup.getDocument().getRootElement().getChild("Modules");
                    modules.removeChild("visual-avatar-chat");
                    modules.addContent(visualAvatarChat.toElement());
                    result = ((XmlDocuments.write(chatgroup.getDocument(), chatgroup.getServerXmlPath())) ? RESULT_SUCCESS : RESULT_ERROR);
                    if (result != RESULT_ERROR)
                        chatgroup.setVisualAvatarChat(visualAvatarChat);
                    else {
                        // saving failed: restore the previous module element
                        modules.removeChild("visual-avatar-chat");
                        // The restore is in memory only; the document is not written again.
                        modules.addContent(chatgroup.getVisualAvatarChat().toElement());
                    }
                }
            } else
                result = RESULT_NOT_ACTIVE;
        } catch (Exception exception) {
            // Any exception reports code 1, and the reply is still sent.
            result = RESULT_ERROR;
        }
        XmlNode reply;
        (reply = xmlnode.clone()).setAttribute("result", (new StringBuilder()).append(result).toString());
        loginer.getSender().send(reply);
        // resultMessages is indexed by the code, so result must be 0, 1 or 2.
        chatgroup.logDebug((new StringBuilder()).append(loginer.getName()).append("[").append("ip:").append(loginer.getSender().getRemoteAddress().getHostAddress()).append("]").append(" edit visual avatar chat module").append(" -- ").append(resultMessages[result]).toString());
    }

    static {
        resultMessages = (new String[]{"EDIT_VISUAL_AVATAR_CHAT_SUCCESS", "EDIT_VISUAL_AVATAR_CHAT_ERROR", "EDIT_VISUAL_AVATAR_CHAT_NOT_ACTIVE_MODULE"});
        RESULT_SUCCESS = 0;
        RESULT_ERROR = 1;
        RESULT_NOT_ACTIVE = 2;
    }
}
