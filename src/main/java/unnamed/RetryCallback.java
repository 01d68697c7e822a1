/*
 * Completes a login after an auth call. Unless the result is 2, the handler's ticket is stored as
 * the session profile's nickname. In every case the handler then adds the nickname and sends login
 * result 0.
 */
package unnamed;

import com.alsara.core.util.AuthResponseHandler;

final class RetryCallback extends AuthResponseHandler {

    private CheckUserExistCallback handler;
    private final ChatGroup3 group;
    private final XmlNode request;

    RetryCallback(CheckUserExistCallback inHandler, BuddySession session, String responseTag,
            ChatGroup3 group, XmlNode request) {
        super(session, responseTag);
        handler = inHandler;
        this.group = group;
        this.request = request;
    }

    @Override
	public final void onResult(int result, Exception e) {
        if (result != 2) {
            // 在本地記錄該 ticket 值
            session.profile.setNickname(handler.ticket);
        }
        handler.addNickname(group, request);
        handler.sendLoginResult(0, group, request);
    }

}
