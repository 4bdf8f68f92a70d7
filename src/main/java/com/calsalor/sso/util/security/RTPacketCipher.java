/*
 * Seals a UTF-8 string into a Base64 token and opens it again. Encryption appends an HMAC-SHA256
 * tag of the text, encrypts text and tag together with AES-CBC under a fresh random IV, and
 * encodes the IV followed by the ciphertext. Decryption first URL-decodes the token, then reverses
 * each step and returns the text only if the recomputed tag matches. Both directions use the one
 * static key for the cipher and the MAC.
 */
package com.calsalor.sso.util.security;

import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.RegExUtils;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTPacketCipher {

	private static final Logger log = LoggerFactory.getLogger(RTPacketCipher.class);
	private Base64 base64 = new Base64();

	// 32-byte shared key used for both AES-256 and HMAC-SHA256 (placeholder)
	private static final byte[] KEY = new byte[32];
	
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String ENCODING = "UTF-8";
	private static final String ALGORITHM_MAC = "HmacSHA256";
	private static final String ALGORITHM_AES = "AES";

	/**
	 * The output is IV(16) followed by AES(text + tag(32)). For example, a 10-byte input gives 42
	 * bytes, which pad to 48, so 64 bytes are Base64-encoded. Any failure, null data included, is
	 * logged and rethrown as RTPacketCipherException.
	 */
	public String getEncrytion(String data) throws RTPacketCipherException {
		try {
			Mac hasher = Mac.getInstance(ALGORITHM_MAC);
			hasher.init(new SecretKeySpec(KEY, ALGORITHM_MAC));

			byte[] dataBytes = data.getBytes(ENCODING);

			byte[] hash = hasher.doFinal(dataBytes);
			byte[] orgAndMac = new byte[dataBytes.length + hash.length];
			System.arraycopy(dataBytes, 0, orgAndMac, 0, dataBytes.length);
			System.arraycopy(hash, 0, orgAndMac, dataBytes.length, hash.length);

			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			byte[] iv = new byte[cipher.getBlockSize()];
			SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM_AES), new IvParameterSpec(iv));
			byte[] ciphertext = cipher.doFinal(orgAndMac);
			byte[] ivAndciphertext = new byte[16 + ciphertext.length];
			System.arraycopy(iv, 0, ivAndciphertext, 0, iv.length);
			System.arraycopy(ciphertext, 0, ivAndciphertext, iv.length, ciphertext.length);

			return new String(base64.encode(ivAndciphertext), ENCODING);
		} catch (Exception e) {
			log.error("", e);
			throw new RTPacketCipherException(e.getMessage(), e);
		}
	}

	public String getDecryption(String encbase64str) throws RTPacketCipherException {
		try {
			encbase64str = URLDecoder.decode(encbase64str, ENCODING);
			// URL decoding turns '+' into spaces; restore them for Base64
			encbase64str = RegExUtils.replaceAll(encbase64str, " ", "+");
			byte[] ivAndciphertext = base64.decode(AgentUtils.getBytes(encbase64str));

			byte[] decIv = new byte[16];
			// If fewer than 16 bytes were decoded, this copy throws and ends in the generic
			// failure below.
			System.arraycopy(ivAndciphertext, 0, decIv, 0, 16);

			byte[] decCiphertext = new byte[ivAndciphertext.length - 16];
			System.arraycopy(ivAndciphertext, 16, decCiphertext, 0, decCiphertext.length);

			Cipher deccipher = Cipher.getInstance(TRANSFORMATION);
			deccipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM_AES), new IvParameterSpec(decIv));
			byte[] orgAndMac = deccipher.doFinal(decCiphertext);

			byte[] mac = new byte[32];
			// The last 32 bytes are the tag. Decrypted output shorter than 32 bytes gives a
			// negative length here and also fails.
			byte[] original = new byte[orgAndMac.length - 32];
			System.arraycopy(orgAndMac, 0, original, 0, original.length);
			System.arraycopy(orgAndMac, original.length, mac, 0, mac.length);

			Mac hasher = Mac.getInstance(ALGORITHM_MAC);
			hasher.init(new SecretKeySpec(KEY, ALGORITHM_MAC));

			byte[] hash = hasher.doFinal(original);

			// MessageDigest.isEqual compares the whole arrays instead of stopping at the first
			// differing byte.
			if (!MessageDigest.isEqual(hash, mac)) {
				throw new RTPacketCipherException("Mac verification failed.");
			}

			// This is reached only after the tag matched, so the caller never sees unverified
			// text.
			return new String(original, ENCODING);

		} catch (Exception e) {
			log.error("", e);
			// one answer for every failure, whether of the padding or of the MAC
			throw new RTPacketCipherException("Decryption failed.", e);
		}
	}

}
