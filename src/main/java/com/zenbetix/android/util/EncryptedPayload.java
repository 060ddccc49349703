/*
 * Produces an encrypted body and a signature from two or three string inputs. The encrypt methods
 * turn the strings into bytes, and encryptParts then draws a fresh 32-byte random nonce that runs
 * through the whole chain. It is the salt for the natively derived AES key, an input to the SHA-1
 * derived IV, a prefix on the ciphertext, and part of the HMAC-SHA256 key. Any exception along the
 * way is swallowed, so the returned object may hold null for the body, the signature or both.
 */
package com.zenbetix.android.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPayload {

	private static final String TAG = EncryptedPayload.class.getSimpleName();

	private static final char[] EMPTY_CHARS = new char[] {};
	private static final char[] EMPTY_PASSWORD_CHARS = "".toCharArray();
	private static final byte[] EMPTY_UTF8_BYTES = "".getBytes(Charset.forName("UTF-8"));
	private static final byte[] EMPTY_SALT_BYTES = "".getBytes(Charset.forName("UTF-8"));
	private static final byte[] EMPTY_SUFFIX_BYTES = "".getBytes(Charset.forName("UTF-8"));
	private static final byte[] SEPARATOR_BYTES = "_".getBytes(Charset.forName("UTF-8"));
	private static final byte[] NO_BYTES = new byte[] {};
	private final String signature;
	private final String body;

	/**
	 * The constructor is private and only encryptParts calls it, so each instance comes from one
	 * encryption run.
	 */
	private EncryptedPayload(String body, String signature) {
		this.signature = signature;
		this.body = body;
	}

	public String getSignature() {
		return signature;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return "Encryption{" +
				"signature='" + signature + '\'' +
				", body='" + body + '\'' +
				'}';
	}

	public static EncryptedPayload encrypt(String api_token, String sorting_secret, String auth_token) {
		// Null inputs become empty arrays instead of failing; getBytes() uses the platform default
		// charset, so the bytes of non-ASCII input depend on the device.
		byte[] ab = api_token != null ? api_token.getBytes() : NO_BYTES;
		byte[] bb = sorting_secret != null ? sorting_secret.getBytes() : NO_BYTES;
		byte[] cb = auth_token != null ? auth_token.getBytes() : NO_BYTES;
		return encryptParts(ab, bb, cb);
	}

	public static EncryptedPayload encrypt(String vendorId, String apiKey) {
		byte[] ab = vendorId != null ? vendorId.getBytes() : NO_BYTES;
		byte[] bb = apiKey != null ? apiKey.getBytes() : NO_BYTES;
		// This two-value variant passes an empty auth token, so the signature covers only the body
		// text and the apiKey bytes.
		return encryptParts(ab, bb, NO_BYTES);
	}

	private static EncryptedPayload encryptParts(byte[] apiToken, byte[] sortingSecret, byte[] authToken) {
		// A new nonce on each call means that encrypting the same inputs twice gives a different
		// body and signature.
		byte[] nonce = new byte[32];
		new SecureRandom().nextBytes(nonce);
		String encryptionText = null, encryptionSignature = null;
		try {
			// The order matters: the signature is computed over the Base64 body, so the body must
			// exist first.
			encryptionText = encryptAes(nonce, apiToken, sortingSecret);
			encryptionSignature = hmacSign(nonce, encryptionText.getBytes(), sortingSecret, authToken);
		}
		catch (Exception e) {
		}
		return new EncryptedPayload(encryptionText, encryptionSignature);
	}

	private static byte[] deriveIv(byte[] nonce, byte[] sortingSecret) throws IOException,
			NoSuchAlgorithmException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(nonce);
		bos.write(EMPTY_UTF8_BYTES);
		bos.write(SEPARATOR_BYTES);
		bos.write(sortingSecret);
		bos.write(SEPARATOR_BYTES);
		bos.write(EMPTY_SUFFIX_BYTES);
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(
				bos.toByteArray());
		bos.close();
		// SHA-1 yields 20 bytes; only the first 16 are kept, matching the AES block size that CBC
		// needs for its IV.
		byte[] iv = Arrays.copyOf(digest, 16);
		return iv;
	}

	private static String encryptAes(byte[] nonce, byte[] apiToken, byte[] sortingSecret)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		int saltLen = 128;
		char[] password = EMPTY_PASSWORD_CHARS;
		int iterationCount = 1101;
		int keyLength = saltLen;
		// The nonce doubles as the salt; 1101 iterations and a key length of 128 go unchanged to
		// the native derivation.
		FastSecretKey fastKey = new FastSecretKey(String.valueOf(password), nonce,
				iterationCount, keyLength);
		byte[] keyBytes = fastKey.deriveKey();
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
		byte[] iv = deriveIv(nonce, sortingSecret);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		byte[] encrypted = cipher.doFinal(apiToken);
		// The output is the nonce followed by the ciphertext, Base64 without line breaks; a
		// 10-byte token pads to one 16-byte block, giving 48 bytes and a 64-character string.
		String encryptedText = Base64.encodeToString(concat(nonce, encrypted), Base64.NO_WRAP);
		return encryptedText;
	}

	private static String digestHex(byte[] saltLength, byte[] authToken) throws IOException,
			NoSuchAlgorithmException {
		ByteArrayOutputStream foo = new ByteArrayOutputStream();
		foo.write(saltLength);
		foo.write(EMPTY_SALT_BYTES);
		foo.write(SEPARATOR_BYTES);
		foo.write(authToken);
		foo.write(SEPARATOR_BYTES);
		foo.write(EMPTY_SUFFIX_BYTES);
		byte[] digest = MessageDigest.getInstance("SHA-1")
				.digest(foo.toByteArray());
		return toHex(digest);
	}

	private static String hmacSign(byte[] salt, byte[] encryptedText,
			byte[] sortingSecret, byte[] authToken) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException {
		Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		// The HMAC key is the UTF-8 bytes of the hex string that digestHex builds from the nonce
		// and sortingSecret, not the raw 20-byte digest.
		byte[] digestHex = digestHex(salt, sortingSecret).getBytes(Charset.forName("UTF-8"));
		SecretKeySpec secret_key = new SecretKeySpec(digestHex, "HmacSHA256");
		sha256_HMAC.init(secret_key);
		// The signed data is the body bytes, then sortingSecret, then authToken, in that order;
		// the 32-byte MAC is returned hex-encoded.
		byte[] data = concat(encryptedText, sortingSecret, authToken);
		return toHex(sha256_HMAC.doFinal(data));
	}

	private static String toHex(byte[] bytes) {
		int hexCharIndex = 0;
		// Two output characters per input byte, high nibble first, each looked up in the character
		// table.
		char[] hexChars = new char[bytes.length << 1];
		for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
			hexChars[hexCharIndex++] = EMPTY_CHARS[(0xF0 & bytes[byteIndex]) >>> 4];
			hexChars[hexCharIndex++] = EMPTY_CHARS[0x0F & bytes[byteIndex]];
		}
		return new String(hexChars);
	}

	private static byte[] concat(byte[]... byteArrays) {
		byte[] concat;
		if (byteArrays == null) {
			// A null varargs array gives an empty result.
			concat = new byte[0];
		}
		else if (byteArrays.length <= 1) {
			// With a single array, that same instance is returned rather than a copy.
			concat = byteArrays[0];
		}
		else {
			int length = 0;
			for (byte[] byteArray : byteArrays) {
				length += byteArray.length;
			}
			concat = new byte[length];
			int concatIndex = 0;
			for (byte[] byteArray : byteArrays) {
				int byteArrayLength = byteArray.length;
				// Empty arrays are skipped without a copy call; the buffer length already equals
				// the sum of all lengths.
				if (byteArrayLength > 0) {
					System.arraycopy(byteArray, 0, concat, concatIndex,
							byteArrayLength);
					concatIndex += byteArrayLength;
				}
			}
		}
		return concat;
	}
}
