package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import com.alsara.core.util.Md5Digest;
import com.alsara.jchat.ServerBootstrap;

/**
 * A group licence, kept in etc/groups/&lt;group&gt;/license.dat. The file holds the licence record
 * (the server licence holder and the module flags, keyed as in UpdateGroupLicenseAPI) and its
 * licence string; getStatus() loads it when the string matches the record and the holder is the
 * one this store was made for.
 */
public class LicenseFileStore extends LicenseFileWriter {

	private static final Logger log = Logger.getLogger(LicenseFileStore.class);

	private final String versionCode;
	private final String nick;
	private final int rank;
	private final String filePath;

	public LicenseFileStore(String versionCode, String nick, int rank, String groupName) {
		this.versionCode = versionCode;
		this.nick = nick;
		this.rank = rank;
		this.filePath = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "license.dat";
	}

	/**
	 * The MD5 of every field that saveLicense stores, in key order.
	 */
	public static String buildLicenseString(UserInfo info) {
		// TreeMap sorts the keys, so the digest does not depend on the Properties order. Its text
		// reads like "{bl=0, cn=1, ...}". The "key" entry is not part of it.
		return new Md5Digest().encrypt(new TreeMap(toProperties(info)).toString());
	}

	private static Properties toProperties(UserInfo info) {
		// Properties rejects null values, so every string getter must return non-null or this
		// throws.
		Properties values = new Properties();
		values.setProperty("email", info.getEmail());
		values.setProperty("name", info.getRealName());
		values.setProperty("phone", info.getPhone());
		values.setProperty("version", info.getVersionCode());
		values.setProperty("nick", info.getNick());
		values.setProperty("rank", String.valueOf(info.getRank()));
		values.setProperty("login", String.valueOf(info.getLoginTime()));
		values.setProperty("idle", String.valueOf(info.getIdleTime()));
		values.setProperty("l", String.valueOf(info.getGender()));
		values.setProperty("rcl", String.valueOf(info.getLevel()));
		values.setProperty("bl", info.isMuted() ? "1" : "0");
		values.setProperty("cn", info.isBanned() ? "1" : "0");
		values.setProperty("em", info.isHidden() ? "1" : "0");
		values.setProperty("ec", info.isAdmin() ? "1" : "0");
		values.setProperty("av", info.isLocked() ? "1" : "0");
		values.setProperty("ia", info.isRecording() ? "1" : "0");
		values.setProperty("mc", info.isModerator() ? "1" : "0");
		values.setProperty("t", info.isGuest() ? "1" : "0");
		values.setProperty("wb", info.isVisible() ? "1" : "0");
		values.setProperty("vac", info.isVip() ? "1" : "0");
		values.setProperty("rc", info.isActive() ? "1" : "0");
		return values;
	}

	/**
	 * Writes the record with its licence string, which the caller has put in the ipAddress field.
	 */
	public final boolean saveLicense(UserInfo info) {
		Properties values = toProperties(info);
		// Added after toProperties, so the stored licence string is outside its own digest.
		values.setProperty("key", info.getIpAddress());
		OutputStream out = null;
		try {
			// Creates the group directory when it is absent.
			new File(filePath).getParentFile().mkdirs();
			// An existing file is overwritten.
			out = new FileOutputStream(filePath);
			values.store(out, null);
			return true;
		} catch (Exception e) {
			log.error("save group license error: " + e);
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public final String getFilePath() {
		return filePath;
	}

	public final boolean licenseExists() {
		return new File(filePath).exists();
	}

	/**
	 * Loads the file: 1 missing, 2 unreadable, changed or made for another holder, 3 valid (the
	 * licence data is then set).
	 */
	public final int getStatus() {
		if (!licenseExists()) {
			return 1;
		}
		Properties values = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			values.load(in);
			UserInfo info = new UserInfo();
			info.setEmail(values.getProperty("email", ""));
			info.setRealName(values.getProperty("name", ""));
			info.setPhone(values.getProperty("phone", ""));
			info.setVersionCode(values.getProperty("version", ""));
			info.setNick(values.getProperty("nick", ""));
			// A missing or non-numeric rank, login, idle, l or rcl throws and gives 2.
			info.setRank(Integer.parseInt(values.getProperty("rank")));
			info.setLoginTime(Long.parseLong(values.getProperty("login")));
			info.setIdleTime(Long.parseLong(values.getProperty("idle")));
			info.setGender(Integer.parseInt(values.getProperty("l")));
			info.setLevel(Integer.parseInt(values.getProperty("rcl")));
			// Any value but "1" reads as false.
			info.setMuted("1".equals(values.getProperty("bl")));
			info.setBanned("1".equals(values.getProperty("cn")));
			info.setHidden("1".equals(values.getProperty("em")));
			info.setAdmin("1".equals(values.getProperty("ec")));
			info.setLocked("1".equals(values.getProperty("av")));
			info.setRecording("1".equals(values.getProperty("ia")));
			info.setModerator("1".equals(values.getProperty("mc")));
			info.setGuest("1".equals(values.getProperty("t")));
			info.setVisible("1".equals(values.getProperty("wb")));
			info.setVip("1".equals(values.getProperty("vac")));
			info.setActive("1".equals(values.getProperty("rc")));
			// The digest is recomputed from the parsed values, so numbers must round-trip
			// unchanged. A rank stored as "007" reads back as "7" and fails.
			if (!buildLicenseString(info).equals(values.getProperty("key"))
					|| !info.getVersionCode().equals(versionCode) || !info.getNick().equals(nick) || info.getRank() != rank) {
				return 2;
			}
			// Fields are set only after every check passes, so a refused file leaves the earlier
			// licence data as it was.
			info.setIpAddress(values.getProperty("key"));
			// Built from every property in the file, holder fields and key included.
			this.config = new BoxConfig(values);
			this.userInfo = info;
			this.type = 0;
			return 3;
		} catch (Exception e) {
			log.error("load group license error: " + e);
			return 2;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
