/*
 * Runs once per newly accepted session to decide whether to keep it. It sends
 * ConnectionCloser.MSG_4 and closes at once in three cases: the address already has
 * maxConnectionsPerIp sessions, the total session count has reached maxConnection, or mode is 1
 * with a non-zero config limit that is reached. An accepted session gets a SessionTimeoutChecker
 * registered in the shared connectionsBySession map.
 */
package unnamed;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.alsara.core.util.ZipUtil;
import com.alsara.jchat.ServerBootstrap;

public class ConnectionAcceptTask implements Runnable
{
	private static final Logger log;
	private ClientSession session;
	/**
	 * Shared by all accept tasks and keyed by session; ConcurrentHashMap allows tasks on different
	 * threads to add entries at once.
	 */
	public static ConcurrentHashMap connectionsBySession;
	public ConnectionAcceptTask(final ClientSession session) {
		super();
		this.session = session;
	}
	
	@Override
	public void run() {
		if (this.session.isConnected()) {
			final InetAddress remoteAddress = this.session.getRemoteAddress();
			try {
				final InetAddress remoteAddressI = remoteAddress;
				boolean reject_connection = false;
				// A limit of 0 or less turns off the per-address check. Example: with a limit of 2
				// and two sessions from that address, the count reaches 2 and the third connection
				// is rejected.
				if (ServerBootstrap.maxConnectionsPerIp > 0) {
					reject_connection = false;
					int count = 0;
					for (final BuddySession sesssionPoller : BuddySession.getAll()) {
						final InetAddress ip; 
						if ((ip = sesssionPoller.getSender().getRemoteAddress()).equals(remoteAddressI)) {
							if (++count >= ServerBootstrap.maxConnectionsPerIp) {
								reject_connection = true;
								break;
							}
						}
					}
				}
				if (reject_connection) {
					this.session.send(ConnectionCloser.MSG_4);
					this.session.closeSession(0);
					ConnectionAcceptTask.log.warn("Reject the connection -- reach the max connections from one ip -- " + ServerBootstrap.maxConnectionsPerIp + " -- " + remoteAddress);
					return;
				}
			}
			catch (Exception ex) {}
			int current_connection_count;
			if ((current_connection_count = BuddySession.count()) >= ServerBootstrap.maxConnection) {
				this.session.send(ConnectionCloser.MSG_4);
				this.session.closeSession(0);
				ConnectionAcceptTask.log.warn("Reject the connection -- reach the max connections -- " + ServerBootstrap.maxConnection + " -- " + remoteAddress.getHostAddress());
				return;
			}
			// Without a loaded server and config, the process prints a stored failure text and
			// exits.
			if (ServerBootstrap.getCurrentServer() == null || ServerBootstrap.getCurrentServer().getConfig() == null) {
				System.out.println(ZipUtil.unzipToString(ServerBootstrap.failureText));
				System.exit(1);
			}
			if (ServerBootstrap.getCurrentServer().getConfig().getMode() == 1 && ServerBootstrap.getCurrentServer().getConfig().getLimit() != 0 && current_connection_count >= ServerBootstrap.getCurrentServer().getConfig().getLimit()) {
				this.session.send(ConnectionCloser.MSG_4);
				this.session.closeSession(0);
				return;
			}
			ConnectionAcceptTask.connectionsBySession.put(this.session, new SessionTimeoutChecker(this.session));
		}
	}
	
	static {
		log = Logger.getLogger((Class)ConnectionAcceptTask.class);
		ConnectionAcceptTask.connectionsBySession = new ConcurrentHashMap();
	}
}
