package unnamed;

import java.io.File;

import com.alsara.core.util.FileUtil;
import com.alsara.jchat.ServerBootstrap;

/**
 * The server licence, read from etc/license.dat. Only a text that LicenseDecoder.rsaDecrypt
 * decodes is accepted: getType() is -2 when the file is missing, -1 when it does not decode, 0
 * otherwise.
 */
public class VersionInfoProvider extends LicenseLoader {

	public static final String licensePath = "etc" + ServerBootstrap.fileSeparator + "license.dat";

	public VersionInfoProvider() {
		File file = new File(licensePath);
		if (!file.exists()) {
			this.type = -2;
			return;
		}
		// All whitespace is removed first, so line breaks in the file do not change what is
		// decoded.
		String text = LicenseDecoder.rsaDecrypt(FileUtil.readTextFile(file, true).replaceAll("\\s", ""));
		// 0 needs both a decoded text and load accepting it; anything else gives -1.
		this.type = (text != null && load(text)) ? 0 : -1;
	}
}
