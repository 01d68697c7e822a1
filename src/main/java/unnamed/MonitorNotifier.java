/*
 * Reports a session event to monitoring clients and to the group log. monitorEvent gathers the
 * user's name, token, location, IP, client version and current room, plus the group's room,
 * connection and online counts, into a Monitor node. It broadcasts that node to sessions of type
 * stateFour and then writes a readable line through logInfo.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;

public final class MonitorNotifier {
    private final ChatGroup3 server;
    /**
     * Indexed by the event code, so event must be 0 to 7; any other value throws at
     * EVENT_NAMES[event] after the broadcast has already gone out.
     */
    private static String[] EVENT_NAMES = { "connect", "login", "logout", "enter room", "quit room", "change room", "kicked", "disconnect" };

    public MonitorNotifier(ChatGroup3 server) {
        this.server = server;
    }

    public final void monitorEvent(BuddySession session, int event) {
        final String userName = session.getName();
        final String userSessionId = session.getToken();
        final String userCountry = session.getLocation();
        final String userIp = session.getIp();
        final String clientVersion = session.getClientVersion();
        final Room room = session.getHandler();
        final String roomName = room == null ? "" : room.getName();
        final int roomsCount = server.getRoomCount();
        final int connectionsCount = server.getOnlineUserCount();
        final int loggedInCount = server.countOnline();

        final XmlNode xml = new XmlNode("Monitor");

        xml.setAttribute("user", userName);
        xml.setAttribute("sid", userSessionId);
        xml.setAttribute("country", userCountry);
        xml.setAttribute("ip", userIp);
        xml.setAttribute("room", roomName);
        xml.setAttribute("id", event + "");
        xml.setAttribute("rn", roomsCount + "");
        xml.setAttribute("cn", connectionsCount + "");
        xml.setAttribute("ln", loggedInCount + "");
        xml.setAttribute("v", clientVersion);

        server.roomBroadcaster.broadcastToType(xml, ServerBootstrap.stateFour);

        // For example an unnamed user connecting logs Anonymous - (token country) -- connect --
        // followed by the IP; the room name is appended only when it is non-empty.
        final String displayName = userName.length() == 0 ? "Anonymous" : userName;

        String msg = displayName;
        msg += " - (" + userSessionId + " " + userCountry + ") -- ";
        msg += EVENT_NAMES[event];

        // the connect event also logs the client address
        if (event == 0) {
            msg += " -- " + userIp;
        }

        if (roomName.length() > 0) {
            msg += " - Room name: " + roomName;
        }

        server.logInfo(msg);
    }
}
