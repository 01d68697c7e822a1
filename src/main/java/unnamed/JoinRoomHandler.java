/*
 * Replies to an authenticated join request with a copy of the request plus the client
 * configuration. Unless "t" is nonzero, the reply also carries colour and skin data for the
 * requested or default skin. It goes only to the requesting user's sender.
 */
package unnamed;

public final class JoinRoomHandler extends AuthenticatedHandler
{

    @Override
    public final void handle(SessionHandler context, Object command)
    {
        XmlNode request = (XmlNode) command;

        BuddySession loginSession;
        if ((loginSession = authenticate(context, command)) == null) return;

        ChatGroup3 group = loginSession.getServer();
        int endFlag = 0;

        try
        {
            // A missing or non-numeric "t" counts as 0, so the skin data is included.
            endFlag = Integer.parseInt(request.getAttribute("t").getValue());
        } catch (Exception e)
        {
            endFlag = 0;
        }

        XmlNode response = request.clone();

        XmlNode info;
        if ((info = group.getClientXmlLoader().getConfig(true)) != null) response.addChild(info.clone());

        if (endFlag == 0)
        {
            String id = "";

            if (request.getAttribute("s") != null) id = request.getAttribute("s").getValue();
            // A blank or missing "s" falls back to the group's default skin, and the reply's "s"
            // is updated so the client knows which id was used.
            if (id.trim().length() == 0)
            {
                id = group.getClientXmlLoader().getSkin();
                response.setAttribute("s", id);
            }

            info = group.getColorFiles().getColor(id);
            XmlNode node = group.getSkinManager().getSkin(id);

            if (info != null) response.addChild(info.clone());
            if (node != null) response.addChild(node.clone());
        }

        loginSession.getSender().send(response);
    }
}
