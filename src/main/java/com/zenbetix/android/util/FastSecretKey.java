/*
 * Stores key-derivation inputs and passes them unchanged to the native generateKey. The native
 * library is loaded once when the class is initialised, so if the library is missing, class
 * initialisation fails.
 */
package com.zenbetix.android.util;

public class FastSecretKey {

	static {
		System.loadLibrary("lcrypto2");
	}

	private String password;
	private byte[] salt;
	private int iterations;
	private int keyLength;

	public FastSecretKey(String password, byte[] salt, int iterations,
			int keyLength) {
		this.password = password;
		this.salt = salt;
		this.iterations = iterations;
		this.keyLength = keyLength;
	}

	public byte[] deriveKey() {
		return generateKey(password, salt, iterations, keyLength);
	}

	private native byte[] generateKey(String password, byte[] salt,
			int iterations, int keyLength);

}
