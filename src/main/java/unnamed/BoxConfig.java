package unnamed;

import java.util.Properties;

/**
 * Licence data: the server licence read by VersionInfoProvider, or a group licence read by
 * LicenseFileStore. Every value comes from the given properties; a missing key gives the value of
 * "no licence" (state -1, mode 0, every module off), never one that passes a check.
 */
public class BoxConfig {

	// server licence
	private final int mode;
	private final int limit;
	private final int state;
	private final int kind;
	private final String message;
	private final boolean persistent;
	private final String allowedHosts;
	private final boolean limited;
	private final String licenseData;
	private final boolean timed;
	private final boolean flashMediaServerEnabled;

	// group licence, keyed as in UpdateGroupLicenseAPI
	private final int maxConnections;
	private final int maxUsers;
	private final boolean whiteBoardEnabled;
	private final boolean visualAvatarAllowed;
	private final boolean buddyListEnabled;
	private final boolean audioVideoEnabled;
	private final boolean imageTransferEnabled;
	private final boolean moderatedChat;
	private final boolean invisibleAdminAllowed;
	private final boolean encryptEnabled;
	private final boolean remoteEnabled;
	private final boolean changeNicknameEnabled;
	private final boolean eventChatEnabled;

	/**
	 * Flags are on only for the value "1".
	 */
	public BoxConfig(Properties values) {
		// A missing or unparsable number falls back to the default given.
		this.mode = toInt(values.getProperty("mode"), 0);
		this.limit = toInt(values.getProperty("limit"), 0);
		// The default is -1 so that a missing state never reads as the valid 0.
		this.state = toInt(values.getProperty("state"), -1);
		this.kind = toInt(values.getProperty("kind"), 0);
		this.message = values.getProperty("message", "");
		// Flags are not trimmed: "true", " 1" or "01" all leave a flag off.
		this.persistent = "1".equals(values.getProperty("persistent"));
		this.allowedHosts = values.getProperty("hosts", "");
		this.limited = "1".equals(values.getProperty("limited"));
		this.licenseData = values.getProperty("data", "");
		this.timed = "1".equals(values.getProperty("timed"));
		this.flashMediaServerEnabled = "1".equals(values.getProperty("fms"));

		// A missing "l" gives 0, which getMaxConnections treats as no cap.
		this.maxConnections = toInt(values.getProperty("l"), 0);
		this.maxUsers = toInt(values.getProperty("rcl"), 0);
		this.whiteBoardEnabled = "1".equals(values.getProperty("wb"));
		this.visualAvatarAllowed = "1".equals(values.getProperty("vac"));
		this.buddyListEnabled = "1".equals(values.getProperty("bl"));
		this.audioVideoEnabled = "1".equals(values.getProperty("av"));
		this.imageTransferEnabled = "1".equals(values.getProperty("t"));
		this.moderatedChat = "1".equals(values.getProperty("mc"));
		this.invisibleAdminAllowed = "1".equals(values.getProperty("ia"));
		this.encryptEnabled = "1".equals(values.getProperty("em"));
		this.remoteEnabled = "1".equals(values.getProperty("rc"));
		this.changeNicknameEnabled = "1".equals(values.getProperty("cn"));
		this.eventChatEnabled = "1".equals(values.getProperty("ec"));
	}

	/**
	 * Catches the NullPointerException of a missing key as well as a bad number: " 25 " gives 25,
	 * "2.5" gives the default.
	 */
	private static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 0 cuts plain sessions after 10 minutes, 1 caps connections at getLimit(), 2 and 3 load
	 * every group (3 also the host API), 4 replaces the admin commands.
	 */
	public final int getMode() {
		return mode;
	}

	public final int getLimit() {
		return limit;
	}

	/**
	 * 0 is a valid licence.
	 */
	public final int getState() {
		return state;
	}

	public final int getKind() {
		return kind;
	}

	public final String getMessage() {
		return message;
	}

	public final boolean isPersistent() {
		return persistent;
	}

	/**
	 * Comma separated host list.
	 */
	public final String getAllowedHosts() {
		// "" when the key is missing.
		return allowedHosts;
	}

	public final boolean isLimited() {
		return limited;
	}

	public final String getLicenseData() {
		return licenseData;
	}

	public final boolean isTimed() {
		return timed;
	}

	public final boolean isFlashMediaServerEnabled() {
		return flashMediaServerEnabled;
	}

	/**
	 * 0 means no cap.
	 */
	public final int getMaxConnections() {
		return maxConnections;
	}

	public final int getMaxUsers() {
		return maxUsers;
	}

	public final boolean isWhiteBoardEnabled() {
		return whiteBoardEnabled;
	}

	public final boolean allowsVisualAvatar() {
		return visualAvatarAllowed;
	}

	public final boolean isBuddyListEnabled() {
		return buddyListEnabled;
	}

	public final boolean isAudioVideoEnabled() {
		return audioVideoEnabled;
	}

	public final boolean isImageTransferEnabled() {
		return imageTransferEnabled;
	}

	public final boolean hasModeratedChat() {
		return moderatedChat;
	}

	public final boolean isInvisibleAdminAllowed() {
		return invisibleAdminAllowed;
	}

	public final boolean isEncryptEnabled() {
		return encryptEnabled;
	}

	public final boolean isRemoteEnabled() {
		return remoteEnabled;
	}

	public final boolean isChangeNicknameEnabled() {
		return changeNicknameEnabled;
	}

	public final boolean isEventChatEnabled() {
		return eventChatEnabled;
	}
}
