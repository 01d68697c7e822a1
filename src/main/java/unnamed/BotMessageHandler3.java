package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * A bot relays a public message of one of its monitor accounts ("IM") into every room the
 * account monitors: "msgr" is the account, "nick" the name shown, "msg" the text. The rooms get
 * it as a TalkMsg from the account, and the other accounts monitoring each room get a copy.
 * The request goes back with "r": 0 sent to at least one room, 1 not sent.
 */
public class BotMessageHandler3 implements CommandHandler
{
    private final Logger logger = Logger.getLogger(BotMessageHandler3.class);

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
            logger.warn("Invalid bot message -- public message, connection close");
            return;
        }

        XmlNode responseNode = xmlNode.clone();
        int result = 1;

        String msgr = xmlNode.getChild("msgr").getText();
        ChatGroup2 group = app.findEntry(msgr);
        if (group != null && group.getMembers().length > 0)
        {
            String nick = xmlNode.getChild("nick").getText();
            String msg = xmlNode.getChild("msg").getText();
            RoomMonitor[] monitors = group.getMembers();
            for (int i = 0; i < monitors.length; i++)
            {
                Room chatRoom = monitors[i].getRoom();
                ChatGroup3 server = chatRoom.getServer();
                // A room is skipped when its monitor is off or its group does not allow remote
                // control.
                if (!monitors[i].isEnabled() || !server.isRemoteControllerEnabled())
                {
                    continue;
                }
                XmlNode talk = new XmlNode("TalkMsg");
                talk.setAttribute("owner_uid", msgr);
                talk.setAttribute("owner_nick", nick);
                // The room gets text encrypted for the room when its group encrypts messages.
                talk.setAttribute("msg", server.isEncryptMessageEnabled() ? chatRoom.encryptText(msg) : msg);
                // A system message is passed even when the room holds messages for approval.
                chatRoom.broadcast(talk, null, true);
                chatRoom.logPublic(nick, "", nick + " says: " + msg);

                // Cloning keeps the plain text and "gpn" off the node the room already got.
                XmlNode copy = talk.clone();
                copy.setAttribute("msg", msg);
                copy.setAttribute("gpn", server.getGroupName());
                // The sending account is named so that only the other monitoring accounts get the
                // copy.
                monitors[i].broadcastMonitors(copy, msgr);
                // Unlike the private relay, the loop goes on, so every enabled room gets the
                // message.
                result = 0;
            }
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
