/*
 * Changes a logged-in user's nickname and, when the group's extended profile is on, the label,
 * avatar and status as well. The request names the field either "nickname" or the short "n", and
 * that choice decides the attribute names in the reply and in the room broadcast. A name that
 * validateName accepts is applied at once. A name it reports as 1 is checked asynchronously
 * through AuthDispatcher with a ChangeNickCallback at security level 4; otherwise it is applied
 * only if unregistered. reportResult sends the result and logs it.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.AuthDispatcher;

public class NicknameHandler extends AuthenticatedHandler
{
    static final Logger logger = Logger.getLogger(NicknameHandler.class);

    @Override
    public final void handle(SessionHandler sh, Object obj)
    {
        int result = 0;

        XmlNode req = (XmlNode) obj;
        BuddySession session = authenticate(sh, obj);
        if (session == null)
            return;
        // Users who are not logged in are ignored without a reply.
        if (!session.isLoggedIn())
            return;

        // 获取用户
        ChatGroup3 group = session.getServer();
        String id = session.getName();
        XmlNode rsp = new XmlNode("Nickname");
        if (!group.isChangeNickEnabled())
        {
            result = 2;
        }
        else
        {
            // 获取新昵称
            String nickname = "";
            if (req.getChild("nickname") != null)
                nickname = req.getChild("nickname").getText();
            else if (req.getChild("n") != null)
                nickname = req.getChild("n").getText();
            // If neither child is present, the name stays empty and still goes through
            // validateName.
            nickname = nickname.trim();
            // 合法性判断
            int validResult;
            // A validateName result of 0 applies the change, 1 leads to the checks below, and any
            // other value ends with result 1.
            if ((validResult = group.validateName(nickname, id, session
                    .profile.getNickname())) == 0)
            {
                result = changeNickname(req, session, group, rsp, nickname);
            }
            else if (validResult == 1)
            {
                if (group.getSecurityLevel() == 4) // 异步校验昵称，结果由回调返回
                {
                    ChangeNickCallback callback = new ChangeNickCallback(
                            this, session, "", req, group, rsp, nickname, id);
                    AuthDispatcher.authenticate(LoginHandler.buildLoginUrl(
                            nickname, "", group), callback);
                    // Returning here means this method sends no reply and writes no log for this
                    // request.
                    return;
                }
                else if (group.isNotRegistered(nickname))
                {
                    result = changeNickname(req, session, group, rsp, nickname);
                }
                else
                {
                    result = 1;
                }
            }
            else
            {
                result = 1;
            }
        }
        reportResult(result, session, id, rsp);
    }

    static int changeNickname(final XmlNode req, final BuddySession session,
            final ChatGroup3 group, final XmlNode rsp, final String nickname)
    {
        String l = "";
        int a = -1;
        String s = "";

        // 获取旧昵称
        String oldname = session.profile.getNickname();
        String ol = session.profile.getLabel();
        int oa = session.profile.getAvatar();
        String os = session.profile.getStatus();

        // 更换昵称
        session.profile.setNickname(nickname);
        // An absent l, a or s resets the label to empty, the avatar to -1 and the status to empty;
        // an l of invalid length keeps the old label, and a non-numeric a gives -1.
        if (group.isExtendedProfileEnabled())
        {
            if (req.getChild("l") != null)
            {
                l = req.getChild("l").getText();
                if (!ChatGroup3.isValidLength(l))
                    l = ol;
            }
            if (req.getChild("a") != null)
            {
                try
                {
                    a = Integer.parseInt(req.getChild("a").getText());
                }
                catch (NumberFormatException e)
                {
                    a = -1;
                }
            }
            if (req.getChild("s") != null)
                s = req.getChild("s").getText();
            session.profile.setLabel(l);
            session.profile.setAvatar(a);
            session.profile.setStatus(s);
        }

        // 通知同房间用户
        Room room = session.getHandler();
        if (room != null)
        {
            // The change is broadcast to the room only for users who are unverified or not ready.
            if ((!session.isVerified()) || (!session.isReady()))
            {
                XmlNode broadcast = new XmlNode("ChangeNickname");
                broadcast.setAttribute("userid", session.getName());
                if (req.getChild("nickname") != null)
                {
                    broadcast.setAttribute("nickname", nickname);
                    broadcast.setAttribute("oldNickname", oldname);
                }
                else
                {
                    // With the extended profile off, l, a and s still go out as their defaults,
                    // empty and -1, not as the profile's values.
                    broadcast.setAttribute("n", nickname);
                    broadcast.setAttribute("on", oldname);
                    broadcast.setAttribute("l", l);
                    broadcast.setAttribute("ol", ol);
                    broadcast.setAttribute("a", a + "");
                    broadcast.setAttribute("oa", oa + "");
                    broadcast.setAttribute("s", s);
                    broadcast.setAttribute("os", os);
                }
                room.broadcastFiltered(broadcast, null, null, 0);
            }
        }

        // 更换结果（返回客户端）
        if (req.getChild("nickname") != null)
        {
            rsp.setAttribute("nickname", nickname);
            rsp.setAttribute("oldNickname", oldname);
        }
        else
        {
            rsp.setAttribute("n", nickname);
            rsp.setAttribute("on", oldname);
            rsp.setAttribute("l", l);
            rsp.setAttribute("ol", ol);
            rsp.setAttribute("a", a + "");
            rsp.setAttribute("oa", oa + "");
            rsp.setAttribute("s", s);
            rsp.setAttribute("os", os);
        }
        // Always returns 0, so a caller's result is 0 whenever this method runs to the end.
        return 0;
    }

    /**
     * 更换结果（返回客户端）
     */
    static void reportResult(int result, BuddySession session, String id,
            XmlNode rsp)
    {
        rsp.setAttribute("result", result + "");
        session.getSender().send(rsp);

        logger.info(id + " change nickname -- " + result);
    }
}
