package com.alsara.core.util;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

/**
 * The RSA key pairs KeyCipher picks from, as "exponentHex,modulusHex": the private exponent
 * that decrypts, and the modulus sent to the client, which encrypts with the public exponent
 * 65537 (java.security's default). They are made when the class is loaded, so each run has its
 * own.
 */
public final class ChecksumTable {

	public static final String[] digestPairs = new String[8];

	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// 512-bit keys. toString(16) below writes lowercase hex without leading zeros.
			generator.initialize(512);
			for (int i = 0; i < digestPairs.length; i++) {
				RSAPrivateKey key = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
				digestPairs[i] = key.getPrivateExponent().toString(16) + "," + key.getModulus().toString(16);
			}
		} catch (Exception e) {
			// A failure leaves the class unusable: this use throws, and later uses get
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}
}
