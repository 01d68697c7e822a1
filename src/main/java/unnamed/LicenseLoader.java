package unnamed;

import java.io.StringReader;
import java.util.Properties;

import com.alsara.core.util.Md5Digest;

/**
 * A licence loaded from its decoded text: "key=value" lines with the keys of BoxConfig and the
 * holder's email, name, phone, version, nick and rank.
 */
public class LicenseLoader extends LicenseFileWriter {

	/**
	 * Sets the licence data and holder from the decoded text. Returns false, and changes
	 * nothing, when the text cannot be read.
	 */
	protected final boolean load(String text) {
		Properties values = new Properties();
		try {
			values.load(new StringReader(text));
		} catch (Exception e) {
			return false;
		}
		UserInfo holder = new UserInfo();
		holder.setEmail(values.getProperty("email", ""));
		holder.setRealName(values.getProperty("name", ""));
		holder.setPhone(values.getProperty("phone", ""));
		holder.setVersionCode(values.getProperty("version", ""));
		holder.setNick(values.getProperty("nick", ""));
		try {
			// A missing rank counts as 0. Spaces around it are trimmed.
			holder.setRank(Integer.parseInt(values.getProperty("rank", "0").trim()));
		} catch (NumberFormatException e) {
			return false;
		}
		// Set only after both parses succeed, so a failure keeps the old data.
		this.config = new BoxConfig(values);
		this.userInfo = holder;
		return true;
	}

	/**
	 * The "lck" value of a timed licence: the MD5 of the licence data and the server time.
	 */
	public final String createToken(long serverTime) {
		// Example: data D and time 1000 hash the text "D1000".
		return new Md5Digest().encrypt(config.getLicenseData() + serverTime);
	}
}
