package unnamed;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Encodes the tokens a group hands to its clients in Init ("ak", "msqsid").
 */
public final class ResourceCodec {

	private static final Charset UTF8 = Charset.forName("utf-8");

	/**
	 * @return the Base64 form of the UTF-8 bytes of the text
	 */
	public final String encode(String text) {
		// For example, "ab" becomes "YWI=".
		return Base64.getEncoder().encodeToString(text.getBytes(UTF8));
	}
}
