package com.alsara.core.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public final class KeyCipher {

	/** set by regenerateKeys, or by setModulus and setExponent */
    private BigInteger modulus;
	private BigInteger exponent;

	private static String delimiter = "l";
	private static int n = 16;

	private String randomKey = "";

	/**
	 * Picks a random exponent/modulus pair from the table.
	 */
	public final void regenerateKeys() {
		// Each table entry holds "exponentHex,modulusHex".
		int len = ChecksumTable.digestPairs.length;

		Random rand = new Random(System.currentTimeMillis());
		long seed = rand.nextLong();
		// seed % len lies in (-len, len), so abs keeps the index in range; e.g. seed -7, len 5
		// gives -2, then 2.
		int offset = (int) Math.abs(seed % len);

		String digestPair = ChecksumTable.digestPairs[offset];
		String[] pair = digestPair.split(",");
		this.exponent = new BigInteger(pair[0], 16);
		this.modulus = new BigInteger(pair[1], 16);
	}

	public final String getModulusString() {
		// n is 16, so this is plain hex with no prefix.
		return this.modulus.toString(n);
	}

	/**
	 * Decrypts the delimiter-separated hex blocks with the current exponent and modulus.
	 * @param str encrypted text
	 * @return String
	 */
	public final String decrypt(String str) {
		String msg = "";
		// Blocks are split on "l", which never appears in hex digits, so the split is unambiguous.
		// Exponent and modulus must be set first.
		String[] data = str.split(delimiter);
		int dataLen = data.length;

		BigInteger res, num;
		for (int i = 0; i < dataLen; i++) {
			num = new BigInteger(data[i], n);
			res = num.modPow(this.exponent, this.modulus);
			// Each block's bytes are decoded with the platform default charset and appended in
			// order.
			msg += (new String(res.toByteArray()));
		}
		return msg;
	}

	/**
	 * XORs each character with the repeating key and joins the codes with the delimiter.
	 * @param txt String
	 * @param key String
	 * @return String
	 */
	public static String xorEncode(String txt, String key) {
		int keyLen = key.length();
		int txtLen = txt.length();
		int keyPos = 0;

		String tmp = "";
		int code = 0;
		for (int i = 0; i < txtLen; i++) {
			if (i > 0) {
				tmp += delimiter;
			}
			// keyPos cycles 1..keyLen, so character i uses key.charAt(i % keyLen); an empty key
			// throws ArithmeticException.
			keyPos = (keyPos % keyLen) + 1;
			code = txt.charAt(i) ^ key.charAt(keyPos - 1);
			// Codes are decimal, e.g. "AB" with key "A" gives "0l3".
			tmp += code;
		}

		return tmp;
	}

	/**
	 * Reverses xorEncode.
	 * @param txt String
	 * @param key String
	 * @return String
	 */
	public static String xorDecode(String txt, String key) {
		int keyLen = key.length();

		String tmp = "";
		int keyPos = 0;
		// An empty txt splits into one empty block, which parseInt rejects with
		// NumberFormatException.
		String[] data = txt.split(delimiter);
		int dataLen = data.length;
		int code = 0;

		for (int i = 0; i < dataLen; i++) {
			keyPos = (keyPos % keyLen) + 1;
			code = Integer.parseInt(data[i]) ^ key.charAt(keyPos - 1);
			char num = (char) code;
			tmp += num;
		}
		return tmp;
	}

	/**
	 * Generates a 64-character key of printable ASCII characters.
	 * @param length unused
	 */
	public final void generateRandomKey(int length) {
		String key = "";
		char ch;
		int size = 64; 
		SecureRandom rand = new SecureRandom();
		 
		for (int i = 0; i < size; i++) {
		  // Yields codes 33..126: printable ASCII without the space.
		  ch = (char) (rand.nextInt(94) + 33);	
		  key += ch;
		}
		this.randomKey = key;
	}

	/**
	 * @return String
	 */
	public final String getRandomKey() {
		return this.randomKey;
	}

	public final void setModulus(String modulus) {
		this.modulus = new BigInteger(modulus, 16);
	}

	public final void setExponent(String exponent) {
		this.exponent = new BigInteger(exponent, 16);
	}
}
