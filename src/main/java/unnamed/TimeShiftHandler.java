package unnamed;

/**
 * Sends the current user count of every room that is not hidden ("CU"), one "room" child with
 * "id" and "count" each, in the request sent back. Like "IC" it needs no login.
 */
public final class TimeShiftHandler extends AuthenticatedHandler
{

    @Override
    public final void handle(SessionHandler context, Object command)
    {
        XmlNode request = (XmlNode) command;

        BuddySession user;
        // Nothing is sent when authenticate returns null.
        if ((user = authenticate(context, command)) == null) return;

        // The reply is a copy of the request, so its attributes go back to the client unchanged.
        XmlNode response = request.clone();
        Room[] rooms = user.getServer().getRooms();
        for (int i = 0; i < rooms.length; i++)
        {
            if (!rooms[i].isHidden()) response.addChild(rooms[i].buildCountInfo("room"));
        }
        user.getSender().send(response);
    }
}
