package unnamed;

/**
 * Sends the room list ("IL"), as Init does: the rooms named in "listroom", or all rooms when it is
 * absent or empty, as a RoomList child of the request sent back. Like "IC" it needs no login.
 */
public final class RoomQueryHandler extends AuthenticatedHandler
{

    @Override
    public final void handle(SessionHandler context, Object command)
    {
        XmlNode request = (XmlNode) command;

        BuddySession user;
        // Only authenticate runs here, with no isLoggedIn check, so this works before login.
        if ((user = authenticate(context, command)) == null) return;

        // An absent "listroom" is passed as "", the same as an empty one.
        String listRoom = "";
        if (request.getChild("listroom") != null) listRoom = request.getChild("listroom").getText();

        XmlNode response = request.clone();
        response.addChild(user.getServer().buildRoomList(user.getChatMode(), listRoom, user.getSender()));
        user.getSender().send(response);
    }
}
