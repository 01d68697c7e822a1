/*
 * Returns the banned-user list to a verified, logged-in user as a RequestBanUserList node with one
 * "user" child per name. A session that is not logged in is closed, while an unverified user is
 * only logged and ignored.
 */
package unnamed;

import org.apache.log4j.Logger;

public class BanUserListHandler extends AuthenticatedHandler
{
    private static final Logger log = Logger.getLogger( BanUserListHandler.class );

    @Override
    public final void handle(final SessionHandler ctx, final Object message)
    {
        final ClientSession session = ctx.getSession();
        BuddySession buddy = authenticate(ctx, message);
        if (buddy == null) return;
        if (!buddy.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }

        if (!buddy.isVerified()) {
            log.warn("RequestBanUserList, no permission - " + buddy.getName());
            return;
        }

        ChatGroup3 gateway = buddy.getServer();
        // An empty list still produces and sends a root node with no children.
        String[] users = gateway.getBaseListManager().getUpperWords();

        XmlNode root = new XmlNode("RequestBanUserList");
        for(int i = 0; i < users.length; i++) {
            XmlNode node = new XmlNode("user");
            node.setText(users[i]);
            root.addChild(node);
        }
        buddy.getSender().send(root);
        // The debug line carries the requester's remote address.
        gateway.logDebug(buddy.getName() + 
                          "[ip:" + buddy.getSender().getRemoteAddress().getHostAddress() + "]"
            + " request ban user list");
    }
}
