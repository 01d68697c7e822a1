/*
 * Timer task that checks users through its UserPingMonitor and then closes idle rooms in every
 * group. Catching exceptions keeps the java.util.Timer from being cancelled, though a failure in
 * checkUsers skips that round's room cleanup.
 */
package unnamed;

import java.util.TimerTask;

final class MonitorUserTask extends TimerTask {

    private UserPingMonitor owner;

    MonitorUserTask(UserPingMonitor inOwner) {
        super();
        owner = inOwner;
    }

    @Override
	public final void run() {
        try {
            owner.checkUsers();
            ChatGroup3[] groups = ChatGroup3.getAllGroups();
            for (ChatGroup3 group : groups) {
                group.closeIdleRooms();
            }
        } catch (Exception e) {
            UserPingMonitor.logger.error("MonitorUser error: " + e);
        }
    }

}
