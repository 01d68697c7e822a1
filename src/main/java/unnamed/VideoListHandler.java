/*
 * For an authenticated, logged-in client, replies with a RequestMyVideoList node holding one User
 * child per ignored name, in list order; a client not logged in has its session closed instead.
 */
package unnamed;

public final class VideoListHandler extends AuthenticatedHandler {

    @Override
    public final void handle(SessionHandler context, Object msg) {

        XmlNode browseList;
        BuddySession client;
        ClientSession session = context.getSession();

        if ((client = authenticate(context, msg)) == null) {
            return;
        }
        if (client.isLoggedIn() != true) {
            ConnectionCloser.closeSession(session);
            return;
        }

        String ignored[] = client.getIgnoredList();
        String username = null;

        browseList = new XmlNode("RequestMyVideoList");
        // An empty ignored list sends the node with no children.
        for (int i = 0; i < ignored.length; i++) {
            username = ignored[i];
            XmlNode child = new XmlNode("User");
            child.setText(username);
            browseList.addChild(child);
        }
        client.getSender().send(browseList);

    }
}
