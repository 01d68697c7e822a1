package unnamed;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Properties;

import com.alsara.jchat.ServerBootstrap;

/**
 * A licence: its type, its data (getConfig) and its holder (getUserInfo). The server licence is a
 * VersionInfoProvider, a group licence a LicenseFileStore.
 */
public class LicenseFileWriter {

	/** written by writeRandomFile when a licence is refused */
	private static final String randomFilePath = "etc" + ServerBootstrap.fileSeparator + "random.txt";

	/** -2 no licence, -1 refused, 0 accepted */
	protected int type = -2;
	/**
	 * Empty defaults until a licence is loaded.
	 */
	protected BoxConfig config = new BoxConfig(new Properties());
	protected UserInfo userInfo = new UserInfo();

	protected LicenseFileWriter() {
	}

	public final int getType() {
		return type;
	}

	public final BoxConfig getConfig() {
		return config;
	}

	public final UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Writes a new random number to etc/random.txt. Errors are ignored: the server exits after this.
	 */
	public final void writeRandomFile() {
		try {
			// false truncates any earlier file.
			PrintWriter writer = new PrintWriter(new FileOutputStream(randomFilePath, false));
			// 128 random bits in hex. Leading zeros are not written, so the text can be shorter
			// than 32 digits.
			writer.println(new BigInteger(128, new SecureRandom()).toString(16));
			writer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The "Info" reply: the request with the licence mode ("lv") and data ("ld").
	 */
	public final XmlNode buildInfo(XmlNode request, BoxConfig lic) {
		// The request node itself is changed and returned.
		request.setAttribute("lv", String.valueOf(lic.getMode()));
		request.setAttribute("ld", lic.getLicenseData());
		return request;
	}

	/**
	 * A group licence as sent by CheckGroupLicenseAPI, with the keys of UpdateGroupLicenseAPI.
	 */
	public final XmlNode buildLicenseNode(BoxConfig lic) {
		XmlNode node = new XmlNode("license");
		// The same short keys as the group licence file: l and rcl are numbers, the rest are 1 or
		// 0.
		node.setAttribute("l", String.valueOf(lic.getMaxConnections()));
		node.setAttribute("rcl", String.valueOf(lic.getMaxUsers()));
		node.setAttribute("bl", lic.isBuddyListEnabled() ? "1" : "0");
		node.setAttribute("cn", lic.isChangeNicknameEnabled() ? "1" : "0");
		node.setAttribute("em", lic.isEncryptEnabled() ? "1" : "0");
		node.setAttribute("ec", lic.isEventChatEnabled() ? "1" : "0");
		node.setAttribute("av", lic.isAudioVideoEnabled() ? "1" : "0");
		node.setAttribute("ia", lic.isInvisibleAdminAllowed() ? "1" : "0");
		node.setAttribute("mc", lic.hasModeratedChat() ? "1" : "0");
		node.setAttribute("t", lic.isImageTransferEnabled() ? "1" : "0");
		node.setAttribute("wb", lic.isWhiteBoardEnabled() ? "1" : "0");
		node.setAttribute("vac", lic.allowsVisualAvatar() ? "1" : "0");
		node.setAttribute("rc", lic.isRemoteEnabled() ? "1" : "0");
		return node;
	}
}
