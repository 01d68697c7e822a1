package unnamed;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The group's registered users when no integrated database is used (mode 0). They are the
 * member files the group's data store keeps, one per user, in data/&lt;group&gt;/members/.
 */
public final class UserAuthService {

    private static final Logger log = Logger.getLogger(UserAuthService.class);

    private final ChatGroup3 group;

    public UserAuthService(ChatGroup3 group) {
        this.group = group;
    }

    /**
     * @return true when the name belongs to a registered user.
     */
    public final boolean isRegistered(String name) {
        // Goes straight to the group's member registry on every call; nothing is kept here.
        return this.group.getMonitorRegistry().isMember(name);
    }

    /**
     * @return 0 registered, 4 the user exists, 5 error.
     */
    public final int register(String user, String password, String email) {
        try {
            return this.group.getMonitorRegistry().registerMember(user, password, email);
        } catch (IOException e) {
            log.error("register user error: " + user + " -- " + e);
            // An IOException from the registry becomes 5, the error code, and is only logged.
            return 5;
        }
    }

    /**
     * @return 0 match, 1 wrong password, 3 error, 4 no such user.
     */
    public final int checkLogin(String user, String password) {
        try {
            return this.group.getMonitorRegistry().checkMemberLogin(user, password, false);
        } catch (IOException e) {
            log.error("check login error: " + user + " -- " + e);
            // A failure to check becomes 3, the error code, and is never thrown to the caller.
            return 3;
        }
    }
}
