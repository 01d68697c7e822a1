package unnamed;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

/**
 * Starts the chat groups found under etc/groups: every group in licence modes 2 and 3, only
 * "default" in the others. A group is a folder holding server.xml and client.xml.
 */
public final class GroupChecker {

	private static final Logger log = Logger.getLogger(GroupChecker.class);

	/**
	 * The names of the folders under etc/groups that hold a server.xml.
	 */
	private static String[] listGroups() {
		File[] folders = new File(ServerBootstrap.groupsPath).listFiles();
		ArrayList names = new ArrayList();
		// listFiles gives null when groupsPath is missing or unreadable, and then no groups are
		// found; plain files and folders without server.xml are skipped.
		for (int i = 0; folders != null && i < folders.length; i++) {
			if (new File(folders[i], "server.xml").isFile()) {
				names.add(folders[i].getName());
			}
		}
		return (String[]) names.toArray(new String[0]);
	}

	private static String getClientPath(String groupName) {
		return ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName;
	}

	/**
	 * Completes the files of every group from its public client folder.
	 */
	public static void rebuildAll() {
		String[] groups = listGroups();
		for (int i = 0; i < groups.length; i++) {
			GroupFileChecker.rebuildInstance(groups[i], ServerBootstrap.groupsPath, getClientPath(groups[i]));
		}
	}

	/**
	 * Starts every group.
	 */
	public static void initGroups() {
		String[] groups = listGroups();
		for (int i = 0; i < groups.length; i++) {
			startGroup(groups[i], ServerBootstrap.groupsPath, getClientPath(groups[i]));
		}
	}

	/**
	 * Starts the group groupsPath/groupName, whose public client folder is clientPath. A group that
	 * runs already is left as it is.
	 */
	public static void startGroup(String groupName, String groupsPath, String clientPath) {
		if (ChatGroup3.isGroupRunning(groupName)) {
			return;
		}
		// client.xml is completed before server.xml is loaded.
		GroupFileChecker.rebuildInstance(groupName, groupsPath, clientPath);
		if (!GroupFileChecker.validateGroupFile(new File(groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "server.xml"))) {
			// The failure is only printed; the caller goes on with the other groups.
			System.out.println("Start group " + groupName + " failed");
		}
	}

	/**
	 * In the modes that start only the default group every client joins it: the start fails
	 * without it.
	 */
	public static void initDefaultGroup() {
		// Must run after the groups are started; without "default" the JVM exits with status 1.
		if (!ChatGroup3.isGroupRunning("default")) {
			System.out.println("Init default group error, Server started failed!");
			System.exit(1);
		}
	}

	/**
	 * The "start_group" command: the group starts only when its ServerAPI module is on, the
	 * address is one of its servers (or "*") and the password is its API password, as the other
	 * commands are checked. Returns an index into GroupManager.startGroupMessages: 1 started, 2 no
	 * such group, 3 refused or failed, 4 running already.
	 */
	public static int startGroup(String groupName, InetAddress from, String apiPassword) {
		// Checked before the file, so a running group answers 4 even if its folder has gone.
		if (ChatGroup3.isGroupRunning(groupName)) {
			return 4;
		}
		File serverXml = new File(ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "server.xml");
		if (!serverXml.isFile()) {
			return 2;
		}
		try {
			// Loaded before the checks, because the module flag, password and server list come
			// from the group's own server.xml; a refused group is never started or registered.
			ChatGroup3 group = GroupFileChecker.loadGroup(serverXml);
			if (!group.isServerApiEnabled() || !group.getApiPassword().equals(apiPassword) || !isServer(group, from)) {
				return 3;
			}
			GroupFileChecker.rebuildInstance(groupName, ServerBootstrap.groupsPath, getClientPath(groupName));
			GroupFileChecker.runGroup(group);
			return 1;
		} catch (Exception e) {
			log.error("start group " + groupName + " error: " + e);
			return 3;
		}
	}

	private static boolean isServer(ChatGroup3 group, InetAddress from) {
		String[] servers = group.getServerList();
		for (int i = 0; i < servers.length; i++) {
			try {
				// "*" admits any address; every other entry is resolved by name, and one that
				// cannot be resolved is skipped.
				if (servers[i].equals("*") || InetAddress.getByName(servers[i]).equals(from)) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Reads server.xml and client.xml of every group and prints whether they can be read.
	 */
	public static void checkAllGroups() {
		String[] groups = listGroups();
		for (int i = 0; i < groups.length; i++) {
			String folder = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groups[i] + ServerBootstrap.fileSeparator;
			String result = "OK";
			try {
				// Only parsed: no group is started or changed.
				XmlDocuments.parse(new File(folder + "server.xml"));
				XmlDocuments.parse(new File(folder + "client.xml"));
			} catch (Exception e) {
				result = "Error: " + e.getMessage();
				log.error("check group " + groups[i] + " error: " + e);
			}
			System.out.println("Group " + groups[i] + " -- " + result);
		}
	}
}
