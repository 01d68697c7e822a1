/*
 * Holds the state of a pending nickname change until an authentication result arrives. onResult
 * treats status 2 as failure and uses result 1. For any other status it asks the owning
 * NicknameHandler to apply the change with the stored request, room, response and nickname. In
 * both cases the result goes to owner.reportResult with the stored session id.
 */
package unnamed;

import com.alsara.core.util.AuthResponseHandler;

final class ChangeNickCallback extends AuthResponseHandler
{
    private NicknameHandler owner;

    private final XmlNode    request;

    private final ChatGroup3 room;

    private final XmlNode    response;

    private final String     nickName;

    private final String     sessionId;

    ChangeNickCallback(NicknameHandler owner, BuddySession loginSession, String tag, XmlNode request, ChatGroup3 room,
            XmlNode response, String nickName, String sessionId)
    {
        super(loginSession, tag);
        this.owner = owner;
        this.request = request;
        this.room = room;
        this.response = response;
        this.nickName = nickName;
        this.sessionId = sessionId;
    }

    public final void onResult(int status, Exception e)
    {
        try
        {
            int result;
            if (status != 2)
            {
                
                // session is not declared in this class; it comes from AuthResponseHandler.
                result = owner.changeNickname(request, session, room, response, nickName);
                
            } else
            {
                result = 1;
            }

            owner.reportResult(result, session, sessionId, response);
        } catch (Exception e1)
        {
            NicknameHandler.logger.error("Change nick name callback execute method catched error: " + e1);
        }
    }
}
