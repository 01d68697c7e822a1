/*
 * Sets a logged-in user's buddy-list status from the "st" value. It acts only when the user's
 * group exists with the buddy list enabled and the user has a password. Text in "st" that is not a
 * number makes Integer.parseInt throw out of handle.
 */
package unnamed;

public final class SetStatusHandler extends AuthenticatedHandler {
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
        ChatGroup3 group;
        if ((group = buddy.getServer()) == null || !group.isBuddyListEnabled()) return;
        if (buddy.hasNoPassword()) return;
        int status = Integer.parseInt(request.getChild("st").getText());
        // setStatus is called only when the status actually changes.
        if (buddy.buddyList.getStatus() != status) buddy.buddyList.setStatus(status);
        return;
    }
}
