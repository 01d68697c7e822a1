package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * Lets a registered bot ban a user ("B"): as "K" the user is removed from every room the account
 * monitors, with "nick" as the operator, and the user name is added to the banned users of each
 * room's group. The request goes back with "r": 0 banned or removed, 1 neither.
 */
public class BanRoomUserHandler implements CommandHandler
{
    private final Logger logger = Logger.getLogger(BanRoomUserHandler.class);

    /**
     * A non-numeric "t" throws NumberFormatException here, which nothing in this method catches.
     */
    public final void handle(SessionHandler f, Object o)
    {
        ClientSession clientSession = f.getSession();
        XmlNode xmlNode = (XmlNode)o;
        int type = Integer.parseInt(xmlNode.getChild("t").getText());

        String name = xmlNode.getChild("a").getText();
        String userName = "";
        if (xmlNode.getChild("user") != null)
        {
            userName = xmlNode.getChild("user").getText();
        }
        // A missing or empty user name gets no reply at all.
        if (userName.length() == 0)
        {
            return;
        }

        ClientConnection app = ServerBootstrap.findAppByTypeAndName(type, name);
        // The bot must be registered on this same session. Otherwise the message is dropped
        // without a reply.
        if (app == null || !app.getSession().equals(clientSession))
        {
            logger.warn("Invalid bot message -- ban, connection close");
            return;
        }

        XmlNode responseNode = xmlNode.clone();
        // Stays 1 unless some room removed the user or countExact returned 0 for the name.
        int result = 1;

        ChatGroup2 group = app.findEntry(xmlNode.getChild("msgr").getText());
        if (group != null && group.getMembers().length > 0)
        {
            // The "nick" value is handed to removeUser as the operator of the removal.
            String reason = xmlNode.getChild("nick").getText();
            RoomMonitor[] monitors = group.getMembers();
            for (int i = 0; i < monitors.length; i++)
            {
                Room chatRoom = monitors[i].getRoom();

                // The ban is on the account name, also when the user was named by nickname.
                String banName = userName;
                BuddySession sessionInfo = chatRoom.findUser(userName);
                if (sessionInfo != null)
                {
                    banName = sessionInfo.getName();
                    chatRoom.removeUser(sessionInfo, 1, reason);
                    result = 0;
                }
                try
                {
                    // 1 means the name is banned already, for example by an earlier room of the
                    // same group.
                    if (chatRoom.getServer().getBaseListManager().countExact(banName) == 0)
                    {
                        result = 0;
                    }
                } catch (Exception e)
                {
                    logger.error("ban user error -- " + banName + " -- " + e);
                }
            }

            // "gpn" names the group of the first monitored room only, even when rooms of several
            // groups were touched.
            responseNode.setAttribute("gpn", group.getMembers()[0].getRoom()
                    .getServer().getGroupName());
        }
        else
        {
            responseNode.setAttribute("gpn", "default");
        }
        // Always 0 or 1 here.
        responseNode.setAttribute("r",
                new StringBuilder(String.valueOf(result)).toString());

        clientSession.send(responseNode);
    }
}
