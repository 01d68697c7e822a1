package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * Lets a registered bot lift a user ban ("UB") in the group of every room the account monitors.
 * The request goes back with "r": 0 removed from a list, 3 in no list, 2 error.
 */
public class BotUnbanHandler implements CommandHandler
{
    private final Logger logger = Logger.getLogger(BotUnbanHandler.class);

    public final void handle(SessionHandler f, Object o)
    {
        ClientSession clientSession = f.getSession();
        XmlNode xmlNode = (XmlNode)o;
        // A non-numeric "t" throws NumberFormatException, which nothing in this method catches.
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
            logger.warn("Invalid bot message -- unban, connection close");
            return;
        }

        XmlNode responseNode = xmlNode.clone();
        // 3 stays when there is no monitored room or no group reports a removal or an error.
        int result = 3;

        ChatGroup2 group = app.findEntry(xmlNode.getChild("msgr").getText());
        if (group != null && group.getMembers().length > 0)
        {
            RoomMonitor[] monitors = group.getMembers();
            // The loop stops at the first room whose group removed the name; later rooms are not
            // asked.
            for (int i = 0; i < monitors.length && result != 0; i++)
            {
                int code;
                try
                {
                    // Any failure here counts as code 2, an error.
                    code = monitors[i].getRoom().getServer().getBaseListManager().countPrefix(userName);
                } catch (Exception e)
                {
                    code = 2;
                }
                // An error outranks "not in the list"; a removal anywhere is success.
                if (code == 0 || code == 2)
                {
                    // Example: codes 3, 2, 3 give 2; codes 2, 0 give 0 and end the loop.
                    result = code;
                }
            }

            responseNode.setAttribute("gpn", group.getMembers()[0].getRoom()
                    .getServer().getGroupName());
        }
        else
        {
            responseNode.setAttribute("gpn", "default");
        }
        responseNode.setAttribute("r",
                new StringBuilder(String.valueOf(result)).toString());

        clientSession.send(responseNode);
    }
}
