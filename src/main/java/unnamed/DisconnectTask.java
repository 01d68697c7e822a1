/*
 * Sends ConnectionCloser.MSG_5 to one user, ignoring any send failure, then closes that user's
 * connection; the handler argument is not kept.
 */
package unnamed;

final class DisconnectTask implements Runnable {
	
    private final BuddySession user;

	
    DisconnectTask(CheckUserExistCallback inHandler, BuddySession inUser) {
        user = inUser;
    }

	
    @Override
	public final void run() {
		
        try {
            user.getSender().send(ConnectionCloser.MSG_5);
        } catch (Exception e) {
            // ignore
        }
		
        // 關閉該使用者的連接
        ConnectionCloser.closeSession(user.getSender());
    }

}
