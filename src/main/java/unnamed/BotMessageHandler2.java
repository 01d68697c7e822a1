package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * A bot relays a private message of one of its monitor accounts ("MI") to a user of a room the
 * account monitors, where that room lets monitors see private talk: "msgr" is the account, "nick"
 * the name shown, "dest_uid" the user, "msg" the text. The user gets it as a private TalkMsg from
 * the account. The request goes back with "r": 0 delivered, 1 user not found.
 */
public class BotMessageHandler2 implements CommandHandler
{
    private final Logger logger = Logger.getLogger(BotMessageHandler2.class);

    public final void handle(SessionHandler f, Object o)
    {
        ClientSession clientSession = f.getSession();
        XmlNode xmlNode = (XmlNode)o;
        // A non-numeric "t" throws NumberFormatException, which nothing in this method catches.
        int type = Integer.parseInt(xmlNode.getChild("t").getText());
        String name = xmlNode.getChild("a").getText();

        ClientConnection app = ServerBootstrap.findAppByTypeAndName(type, name);
        // The bot must be registered on this same session. Otherwise the message is dropped
        // without a reply.
        if (app == null || !app.getSession().equals(clientSession))
        {
            logger.warn("Invalid bot message -- private message, connection close");
            return;
        }

        XmlNode responseNode = xmlNode.clone();
        // Stays 1 until a room delivers the message; 0 also ends the loop.
        int result = 1;

        String msgr = xmlNode.getChild("msgr").getText();
        ChatGroup2 group = app.findEntry(msgr);
        if (group != null && group.getMembers().length > 0)
        {
            String nick = xmlNode.getChild("nick").getText();
            String destUid = xmlNode.getChild("dest_uid").getText();
            String msg = xmlNode.getChild("msg").getText();
            RoomMonitor[] monitors = group.getMembers();
            // The message goes to the first monitored room where the user is found.
            for (int i = 0; i < monitors.length && result != 0; i++)
            {
                Room chatRoom = monitors[i].getRoom();
                // A room is skipped when its monitor is off or does not allow private talk.
                if (!monitors[i].isEnabled() || !monitors[i].isPrivateEnabled())
                {
                    continue;
                }
                BuddySession target = chatRoom.findUser(destUid);
                if (target == null)
                {
                    continue;
                }
                XmlNode talk = new XmlNode("TalkMsg");
                // "p" set to 1 makes this TalkMsg private.
                talk.setAttribute("p", "1");
                talk.setAttribute("owner_uid", msgr);
                talk.setAttribute("owner_nick", nick);
                // The account name of the user found is sent, not "dest_uid" as the bot wrote it.
                talk.setAttribute("dest_uid", target.getName());
                talk.setAttribute("dest_nick", target.profile.getNickname());
                // The text is encrypted with the target's own key only when the room's group
                // encrypts messages; the log keeps the plain text.
                talk.setAttribute("msg", chatRoom.getServer().isEncryptMessageEnabled() ? target.encryptWithKey(msg) : msg);
                target.getSender().send(talk);
                chatRoom.logPrivate(nick, target.profile.getNickname(),
                        nick + " says to " + target.getName() + "(private): " + msg);
                result = 0;
            }
            // "gpn" names the group of the first monitored room, not necessarily the room that
            // delivered.
            responseNode.setAttribute("gpn", group.getMembers()[0].getRoom()
                    .getServer().getGroupName());
        }
        else
        {
            responseNode.setAttribute("gpn", "default");
        }
        responseNode.setAttribute("r", String.valueOf(result));

        clientSession.send(responseNode);
    }
}
