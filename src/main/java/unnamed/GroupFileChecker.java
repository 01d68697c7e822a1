package unnamed;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.RegexEscaper;
import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

/**
 * Brings a group up from its files: rebuildInstance completes them, validateGroupFile loads the
 * group's server.xml into a new ChatGroup3 and starts it.
 */
public final class GroupFileChecker {

	private static final Logger log = Logger.getLogger(GroupFileChecker.class);

	/**
	 * Makes the group's client.xml again from the copy in its public client folder when it is
	 * missing (GroupManager.addGroup makes it the same way). An existing file is never replaced.
	 */
	public static void rebuildInstance(String groupName, String groupsPath, String groupClientPath) {
		String clientXml = groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "client.xml";
		String publicClientXml = groupClientPath + ServerBootstrap.fileSeparator + "client.xml";
		// Copied only when the group's client.xml does not exist and the public copy is a regular
		// file; a failed copy is logged and the caller goes on.
		if (!new File(clientXml).exists() && new File(publicClientXml).isFile()) {
			try {
				FileUtil.copyFile(publicClientXml, clientXml);
			} catch (Exception e) {
				log.error("rebuild group " + groupName + " error: " + e);
			}
		}
	}

	/**
	 * Starts the group whose server.xml this is (the group is named by the file's folder).
	 * Returns false, and registers nothing, when the file cannot be read or a setting is wrong.
	 */
	public static boolean validateGroupFile(File serverXml) {
		try {
			runGroup(loadGroup(serverXml));
			return true;
		} catch (Exception e) {
			// getAbsoluteFile gives a relative "server.xml" a parent folder to name the group by.
			log.error("start group " + serverXml.getAbsoluteFile().getParentFile().getName() + " error: " + e);
			return false;
		}
	}

	/**
	 * A new group, named by the folder of its server.xml, with the settings of that file; not
	 * started.
	 */
	static ChatGroup3 loadGroup(File serverXml) throws Exception {
		Document document = XmlDocuments.parse(serverXml);
		// The group name is the folder name: etc/groups/abc/server.xml gives "abc".
		ChatGroup3 group = new ChatGroup3(serverXml.getAbsoluteFile().getParentFile().getName());
		group.setDocument(document);
		applySettings(group, document.getRootElement());
		return group;
	}

	/**
	 * Gives a loaded group its log settings and group licence, starts it, loads its rooms and
	 * registers it.
	 */
	static void runGroup(ChatGroup3 group) {
		// When the sync changed the group, server.xml is rewritten before start; the write result
		// is not checked.
		if (new GroupManager().syncLogAndModuleConfig(group)) {
			XmlDocuments.write(group.getDocument(), group.getServerXmlPath());
		}
		// the domains and hosts the licence allows, as the server's connection policy has them
		group.setCrossDomainPolicy(ServerBootstrap.getIpFilter());
		group.addKeyword("localhost");
		// Entries are not trimmed: "a, b" adds "a" and " b".
		String[] hosts = ServerBootstrap.allowedHostList.split(",");
		for (int i = 0; i < hosts.length; i++) {
			group.addKeyword(hosts[i]);
		}
		group.start();
		group.refreshRooms();
		group.refreshRoomService();
		// Registered only after start and both refreshes have returned, so a failure in them
		// leaves the group unregistered.
		ChatGroup3.registerGroup(group, group.getGroupName());
	}

	private static boolean isOn(Element element, String attribute) {
		// A missing attribute counts as off; the value is compared ignoring case, so "ON" and "On"
		// are on.
		return element.getAttribute(attribute) != null && element.getAttribute(attribute).getValue().equalsIgnoreCase("on");
	}

	/**
	 * Sets the group from server.xml, as the edit commands set it. A missing element leaves the
	 * group's default.
	 */
	private static void applySettings(ChatGroup3 group, Element root) {
		Element element;

		// time zone: the group's own in modes 2 and 3, else the server's
		int mode = ServerBootstrap.getCurrentServer().getConfig().getMode();
		if ((mode == 2 || mode == 3) && root.getChild("time-zone") != null) {
			int offset = Integer.parseInt(root.getChild("time-zone").getText().trim());
			// Clamped to -12..13: "15" gives offset 13 and "GMT+13", "-5" gives "GMT-5", "0" gives
			// "GMT". Non-numeric text throws and the group does not start.
			offset = Math.max(-12, Math.min(13, offset));
			group.setDateFormatter(new DateFormatter(offset, offset < 0 ? "GMT" + offset : (offset > 0 ? "GMT+" + offset : "GMT")));
		} else {
			group.setDateFormatter(new DateFormatter(ServerBootstrap.timeZoneOffset, ServerBootstrap.timeZoneId));
		}

		if ((element = root.getChild("enable-user-register")) != null) {
			// These two are read from the element text, not from an "enable" attribute.
			group.setAllowJoin(element.getText().trim().equalsIgnoreCase("on"));
		}
		if ((element = root.getChild("enable-guest-login")) != null) {
			group.setAllowVisit(element.getText().trim().equalsIgnoreCase("on"));
		}
		if ((element = root.getChild("max-connection")) != null) {
			// Numeric settings: a non-numeric value throws, and the whole group fails to start.
			group.setMaxConnection(Integer.parseInt(element.getText().trim()));
		}
		// the server's per-IP limit (fcserver.xml max-connections-per-ip), kept again at Init
		group.setMaxConnectionsPerIp(ServerBootstrap.maxConnectionsPerIp);
		if ((element = root.getChild("kick-ban-timeout")) != null) {
			group.setKickBanMinutes(Integer.parseInt(element.getText().trim()));
		}
		if ((element = root.getChild("moderatorSeeIP")) != null) {
			group.setModeratorSeeIp(isOn(element, "enable"));
		}
		if ((element = root.getChild("max-userid-length")) != null) {
			group.setMaxNameLength(Integer.parseInt(element.getText().trim()));
		}
		if ((element = root.getChild("max-passwd-length")) != null) {
			group.setMaxKeyLength(Integer.parseInt(element.getText().trim()));
		}
		if ((element = root.getChild("max-email-length")) != null) {
			group.setMaxTextLength(Integer.parseInt(element.getText().trim()));
		}
		if ((element = root.getChild("max-cached-message-entry")) != null) {
			group.setMaxPending(Integer.parseInt(element.getText().trim()));
		}
		if ((element = root.getChild("talk-interval")) != null) {
			group.setTalkInterval(Integer.parseInt(element.getText().trim()));
		}
		if ((element = root.getChild("downward-compatibility")) != null) {
			group.setDownwardCompatible(isOn(element, "enable"));
		}
		if ((element = root.getChild("logo")) != null) {
			group.setLogoLink(element.getAttributeValue("href", ""));
			group.setLogoSrc(element.getAttributeValue("src", ""));
		}
		if ((element = root.getChild("auth-url")) != null) {
			group.setAuthUrl(element.getText());
			group.setAuthUrlCharset(element.getAttributeValue("charset", "UTF-8"));
		}
		if ((element = root.getChild("integrated-other-database")) != null) {
			group.setSecurityLevel(findProtocol(group, element.getText().trim()));
		}

		// administrators: Users/admin/user name, passwd, md5
		if ((element = root.getChild("Users")) != null && element.getChild("admin") != null) {
			for (Iterator i = element.getChild("admin").getChildren("user").iterator(); i.hasNext();) {
				Element user = (Element) i.next();
				String name = user.getAttributeValue("name");
				// A missing name or passwd attribute passes null; md5 is off unless md5="on".
				group.addAdminUser(new ParamMatcher(name, user.getAttributeValue("passwd"), isOn(user, "md5")));
				group.addBlockedName(name);
			}
		}

		// filter words: <filter-words replace="R"><word value="W"/>...</filter-words>
		if ((element = root.getChild("filter-words")) != null) {
			StringBuffer pattern = new StringBuffer();
			// Cleared first, so the list holds only this file's words.
			group.clearFilterWords();
			for (Iterator i = element.getChildren("word").iterator(); i.hasNext();) {
				String word = ((Element) i.next()).getAttributeValue("value", "").trim();
				// Blank words are skipped, so the pattern gets no empty alternative, which would
				// match at every position.
				if (word.length() == 0) {
					continue;
				}
				group.addFilterWord(word);
				if (pattern.length() > 0) {
					pattern.append('|');
				}
				// Words joined with '|': "x" and "y" give x|y, each escaped by RegexEscaper first.
				pattern.append(RegexEscaper.escapeRegex(word));
			}
			group.setFilterReplacement(element.getAttributeValue("replace", ""));
			group.setFilterPattern(pattern);
		}

		// robot messages: <robot-message enable interval activerooms><message>text</message>...
		if ((element = root.getChild("robot-message")) != null && isOn(element, "enable")) {
			Vector messages = new Vector();
			for (Iterator i = element.getChildren("message").iterator(); i.hasNext();) {
				messages.add(((Element) i.next()).getText());
			}
			group.setRobotEnabled(true);
			// The interval is at least 1: a missing, "0" or negative value gives 1. Rooms default
			// to "*".
			group.setListener(new RobotMessageSender(group, Math.max(1, Integer.parseInt(element.getAttributeValue("interval", "1").trim())), element.getAttributeValue("activerooms", "*"), messages));
		}

		Element modules = root.getChild("Modules");
		if (modules == null) {
			// Without Modules every module keeps its default.
			return;
		}
		if ((element = modules.getChild("moderated-chat")) != null) {
			group.setModeratedChat(isOn(element, "enable"));
		}
		if ((element = modules.getChild("change-nick")) != null) {
			group.setChangeNickEnabled(isOn(element, "enable"));
		}
		if ((element = modules.getChild("invisible-admin")) != null) {
			group.setInvisibleAdmin(isOn(element, "enable"));
		}
		if ((element = modules.getChild("encrypt-message")) != null) {
			group.setEncryptMessageEnabled(isOn(element, "enable"));
		}
		if ((element = modules.getChild("event-chat")) != null) {
			group.setAllowSpeech(isOn(element, "enable"));
		}
		if ((element = modules.getChild("buddy-list")) != null) {
			group.setBuddyListEnabled(isOn(element, "enable"));
		}
		// When both elements exist, "remote-controller" is the one read.
		if ((element = modules.getChild("remote-controller")) != null || (element = modules.getChild("chat-room-remote-controller-msn-edition")) != null) {
			group.setRemoteControllerEnabled(isOn(element, "enable"));
		}
		if ((element = modules.getChild("flash-media-server")) != null) {
			group.setMediaServerUri(element.getAttributeValue("targetURI", ""));
		}
		// the ServerAPI module of the "Command" requests, shaped as the host's server-api:
		// <server-api enable password><allow-access-from><ip>host or *</ip>... (the list is
		// required when it is on)
		if ((element = modules.getChild("server-api")) != null && isOn(element, "enable")) {
			group.setServerApiEnabled(true);
			group.setApiPassword(element.getAttributeValue("password", ""));
			for (Iterator i = element.getChild("allow-access-from").getChildren().iterator(); i.hasNext();) {
				group.addServer(((Element) i.next()).getText().trim());
			}
		}
		// When both elements exist, "flashcom-audio-video" is the one read.
		if ((element = modules.getChild("flashcom-audio-video")) != null || (element = modules.getChild("audio-video")) != null) {
			boolean audio = isOn(element, "audio");
			boolean video = isOn(element, "video");
			// as in the group licence: "enable" stands for both
			if (element.getAttribute("enable") != null) {
				audio = video = isOn(element, "enable");
			}
			// audio="on" video="off" gives audio/video on with audio only.
			group.setAudioVideoEnabled(audio || video);
			group.setAudioEnabled(audio);
			group.setVideoEnabled(video);
			group.setNeedRequest(isOn(element, "needRequest"));
			group.setAdminNeedRequest(isOn(element, "adminNeedRequest"));
			group.setCanShutOffAdmin(isOn(element, "canShutOffAdmin"));
			group.setModeratorNeedRequest(isOn(element, "moderatorNeedRequest"));
			group.setCanShutOffModerator(isOn(element, "canShutOffModerator"));
			// Without maxWindow the group's default is kept.
			if (element.getAttribute("maxWindow") != null) {
				group.setMaxWindow(Integer.parseInt(element.getAttributeValue("maxWindow").trim()));
			}
			group.setUserListPath(element.getAttributeValue("activeRooms", "*"));
			group.setGuestAllowed(isOn(element, "allowGuest"));
		}
		if ((element = modules.getChild("image-transfer")) != null) {
			group.setImageLobbyEnabled(isOn(element, "enableLobby"));
			group.setImagePrivateEnabled(isOn(element, "enablePrivate"));
			group.setUploadUrl(element.getAttributeValue("uploadURL", ""));
			group.setDownloadUrl(element.getAttributeValue("downloadURL", ""));
			// A missing size attribute gives 0; non-numeric text throws.
			group.setMaxUploadSize(Integer.parseInt(element.getAttributeValue("maxUPLoadSize", "0").trim()));
			group.setImageHeight(Integer.parseInt(element.getAttributeValue("imageHeight", "0").trim()));
			group.setImageWidth(Integer.parseInt(element.getAttributeValue("imageWidth", "0").trim()));
			group.setImageGuestAllowed(isOn(element, "allowGuest"));
			group.setAutoLoadImage(isOn(element, "autoLoadImage"));
		}
		if ((element = modules.getChild("white-board")) != null) {
			group.setWhiteBoardEnabled(isOn(element, "enable"));
			group.setUserDrawPermission(element.getAttributeValue("userDrawPermission", ""));
			group.setUserModifyPermission(element.getAttributeValue("userModifyPermission", ""));
			group.setWhiteBoardWidth(Integer.parseInt(element.getAttributeValue("width", "0").trim()));
			group.setWhiteBoardHeight(Integer.parseInt(element.getAttributeValue("height", "0").trim()));
		}
		if ((element = modules.getChild("visual-avatar-chat")) != null) {
			VisualAvatarChat visualAvatarChat = new VisualAvatarChat(group);
			visualAvatarChat.setEnabled(isOn(element, "enable"));
			visualAvatarChat.loadFromXml(element.getChildren());
			group.setVisualAvatarChat(visualAvatarChat);
		}
	}

	/**
	 * The login channel named in integrated-other-database (a value of
	 * ServerBootstrap.protocolNames). A database channel whose settings cannot be read, or an
	 * unknown name, gives 0 (none), as EditIntegratedDbHandler keeps the mode only when they can.
	 */
	private static int findProtocol(ChatGroup3 group, String name) {
		for (Iterator i = ServerBootstrap.protocolNames.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			if (!entry.getValue().toString().equalsIgnoreCase(name)) {
				continue;
			}
			// The key of the matching name is the mode number.
			int mode = Integer.parseInt(entry.getKey().toString());
			DatabaseAuth channel = group.userChannel;
			// Modes 1, 2, 3 and 5 must read their channel's settings; any other matched mode
			// counts as ready.
			boolean ready = (mode == 1) ? channel.encoder.readConfig() : (mode == 2) ? channel.database.readConfig()
					: (mode == 3) ? channel.roomHandler.readConfig() : (mode == 5) ? channel.userHandler.readConfig() : true;
			if (!ready) {
				log.error("read " + name + " settings error, group " + group.getGroupName() + " uses no database");
			}
			// An unreadable channel falls back to 0, so the group still starts.
			return ready ? mode : 0;
		}
		return 0;
	}
}
