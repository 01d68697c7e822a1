package unnamed;

import com.alsara.core.util.AuthResponseHandler;

/**
 * Finishes an admin (reason 5) login after the auth URL has checked the login nickname.
 */
final class ResponseCallback extends AuthResponseHandler {

    private final CheckUserExistCallback handler;
    private final ChatGroup3 group;
    private final XmlNode reply;

    ResponseCallback(CheckUserExistCallback handler, BuddySession session, String tag,
            ChatGroup3 group, XmlNode reply) {
        super(session, tag);
        this.handler = handler;
        this.group = group;
        this.reply = reply;
    }

    @Override
    public final void onResult(int result, Exception e) {
        try {
            // Result 2 (a registered name) keeps the nickname from being taken.
            if (result != 2) {
                // Every other result, failures included, sets the nickname from handler.ticket.
                session.profile.setNickname(handler.ticket);
            }
            // The login is completed and reported whatever the result.
            handler.completeLogin(group, reply);
            handler.sendLoginResult(5, group, reply);
        } catch (Exception e1) {
            LoginHandler.log.error("Response callback execute method catched error: " + e1);
        }
    }
}
