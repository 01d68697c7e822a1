/*
 * Lets a verified, logged-in user set their video profile to number 1 and announces this with an
 * UpdateVideoProfile node that carries the user's name. The node is broadcast to the user's room,
 * or sent back to the user when outside a room, and send failures in that case are ignored.
 * Requests from unverified users, from pending guests or in groups without video profiles are
 * dropped; only the unverified case logs a warning.
 */
package unnamed;

import org.apache.log4j.Logger;

public class VideoProfileHandler extends AuthenticatedHandler
{
    private static final Logger logger = Logger.getLogger(VideoProfileHandler.class);
    
    @Override
    public final void handle(SessionHandler context, Object command)
    {
        ClientSession session = context.getSession();
        
        BuddySession loginSession;
        if ((loginSession = authenticate(context, command)) == null) return;

        if (!loginSession.isLoggedIn())
        {
            ConnectionCloser.closeSession(session);
            return;
        }

        if (!loginSession.isVerified())
        { 
            logger.warn("normal user can't update robot message list");
            return;
        }
        
        ChatGroup3 group;
        
        if ((group = loginSession.getServer()) == null) return;
        
        if (!group.isVideoProfileEnabled()) return;
        
        if (loginSession.isPendingGuest()) return;
        
        loginSession.getVideoProfile().setProfileNumber(1);
        
        XmlNode response = new XmlNode("UpdateVideoProfile");
        
        response.setAttribute("id", loginSession.getName());
        
        Room chatRoom;
        if ((chatRoom = loginSession.getHandler()) != null)
        {
            chatRoom.broadcastFiltered(response, null, null, 0);
        } else {
            try
            {
                loginSession.getSender().send(response);
            } catch (Exception e)
            {
            }
        }
        
        // Only verified users reach this line, so !isVerified is false here: the buddy-list
        // broadcast happens when buddy lists are enabled and the session is not ready.
        if (group.isBuddyListEnabled() && (!loginSession.isVerified() || !loginSession.isReady()))
            loginSession.buddyList.broadcast(response, 1);
    }
}
