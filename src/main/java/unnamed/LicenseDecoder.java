/*
 * Decrypts Base64 license text with an RSA public key built from the embedded zipped keyData,
 * returning the plain text or null.
 */
package unnamed;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class LicenseDecoder {

	// zip-compressed encoded RSA public key; supply the real key bytes
	private static final byte[] keyData = new byte[235];

	public static String rsaDecrypt(final String crypText) {
		try {
			Security.addProvider(new BouncyCastleProvider());
			byte[] buffer = com.alsara.core.util.Base64Util.decode(crypText);
			// keyData unzips to a Base64 string that decodes to an X.509-encoded public key.
			String modulusStr = com.alsara.core.util.ZipUtil.unzipToString(keyData);
			Security.addProvider(new BouncyCastleProvider());
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(com.alsara.core.util.Base64Util.decode(modulusStr));
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			PublicKey key = keyFact.generatePublic(pubKeySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plainText = cipher.doFinal(buffer);
			// The bytes become a String in the platform default charset.
			return new String(plainText);
		} catch (Exception e) {
			// Any failure, from bad Base64 to wrong padding, yields null instead of an exception.
			return null;
		}
	}
}
