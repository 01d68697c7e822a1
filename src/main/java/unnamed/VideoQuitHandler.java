/*
 * Handles a viewer leaving someone's video. The owner is found by the nickname in "vn", and the
 * viewer named in "cn" is passed to the owner's removeIgnored. The owner is sent QuitVideo with n
 * set to that viewer only when removeIgnored returns true. An unknown owner ends handling
 * silently.
 */
package unnamed;

public final class VideoQuitHandler extends AuthenticatedHandler {
    @Override
    public final void handle(SessionHandler handler, Object message) {
        ClientSession session = handler.getSession();
        XmlNode request = (XmlNode) message;
        BuddySession buddy;
        if ((buddy = authenticate(handler, message)) == null) return;
        if (!buddy.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }
        ChatGroup3 group = buddy.getServer();
        String videoOwner = request.getChild("vn").getText();
        String viewerName = request.getChild("cn").getText();
        BuddySession owner;
        // findUserByNick is a group-wide search, so the owner does not have to share a room with
        // the requester.
        if ((owner = group.findUserByNick(videoOwner)) == null) return;

        if (owner.removeIgnored(viewerName)) {
            XmlNode quitNode = new XmlNode("QuitVideo");
            quitNode.setAttribute("n", viewerName);
            owner.getSender().send(quitNode);
        }
    }
}
