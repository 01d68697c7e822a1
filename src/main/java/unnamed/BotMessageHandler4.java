/*
 * Handles a bot request to remove a named user from every room of a chat group, then replies with
 * the outcome. The sending session must own the app found by the message's type and name.
 * Otherwise the request is dropped with a warning. The reply is a clone of the request with the
 * group name in "gpn" and a result in "r".
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class BotMessageHandler4 implements CommandHandler
{
    private final Logger logger = Logger.getLogger(BotMessageHandler4.class);
    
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
        // An absent or empty user child ends handling with no reply.
        if (userName.length() == 0)
        {
            return;
        }
        
        ClientConnection app = ServerBootstrap.findAppByTypeAndName(type, name);
        if (app == null || !app.getSession().equals(clientSession))
        {
		logger.warn("Invalid bot message -- kick, connection close");
            return;
        }

        XmlNode responseNode = xmlNode.clone();

        // Result stays 1 unless at least one room actually removed the user, then 0.
        int result = 1;

        ChatGroup2 group = app.findEntry(xmlNode.getChild("msgr").getText());
        if (group != null)
        {
            // The nick child is passed to each room as the removal reason.
            String reason = xmlNode.getChild("nick").getText();
            RoomMonitor[] monitors = group.getMembers();
            for (int i = 0; i < monitors.length; i++)
            {
                Room chatRoom = monitors[i].getRoom();

                BuddySession sessionInfo = chatRoom.findUser(userName);
                if (sessionInfo != null)
                {

                    chatRoom.removeUser(sessionInfo, 1, reason);
                    result = 0;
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
