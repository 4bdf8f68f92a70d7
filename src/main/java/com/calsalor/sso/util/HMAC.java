/*
 * Produces and checks HMAC signatures encoded as URL-safe Base64. generate joins its arguments and
 * signs them with the algorithm and hex key configured in Env; it returns null when a checked
 * crypto error occurs. compare matches two signatures and ignores = padding when either one lacks
 * it. Helpers also encode or check the configured algorithm name and URL-decode input repeatedly
 * before signing.
 */
package com.calsalor.sso.util;

import com.calsalor.sso.sp.config.Env;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HMAC {

	private static final Logger log = LoggerFactory.getLogger(HMAC.class);
	private static final String ENCODING = "UTF-8";

	private static final String ALG_HMAC_SHA256 = "hmacsha256";
	private static final String ALG_HMAC_SHA384 = "hmacsha384";
	private static final String ALG_HMAC_SHA512 = "hmacsha512";

	public static String urlDecode(String data) {
		// Decodes five times so that text encoded several times ends up plain; each pass also
		// turns + into a space. An invalid % escape throws IllegalArgumentException, which is not
		// caught here.
		return urlDecode(data, 5);
	}

	private static String urlDecode(String data, int count) {
		try {
			for(int i=0; i<count; i++) {
				data = URLDecoder.decode(data, ENCODING);
			}
		} catch(UnsupportedEncodingException e) {
			log.error("HMAC URLDecoder UnsupportedEncodingException: {}", ENCODING, e);
		}
		return data;
	}

	public static String generate(String... data) {
		return generate(StringUtils.join(data), Env.AGENT_SIG_ALGORITHM, Env.AGENT_SIG_ALG_KEY);
	}

	public static String generateBeforeUrlDecode(String... data) {
		// The joined text is decoded before signing, so an encoded form and a plain form of the
		// same data get the same signature.
		return generate(urlDecode(StringUtils.join(data)));
	}

	/**
	 * A null algorithm falls back to hmacsha512. JCA looks up algorithm names without regard to
	 * case, so the lower-case names resolve.
	 */
	public static String generate(String data, String algorithm, String key) {
		try {
			if(algorithm == null) {
				algorithm = getDefaultAlgorithm();
			}
			Mac mac = Mac.getInstance(algorithm);
			// The key is a hex string, turned into raw bytes by toByteArray.
			mac.init(new SecretKeySpec(toByteArray(key), algorithm));
			byte[] hmac = mac.doFinal(AgentUtils.getBytes(data));
			return AgentUtils.encodeBase64UrlSafe(hmac);
		} catch (NoSuchAlgorithmException e) {
			log.error("NoSuchAlgorithmException: {}", algorithm, e);
		} catch (InvalidKeyException e) {
			log.error("InvalidKeyException: ", e);
		} catch(IllegalStateException e) {
			log.error("IllegalStateException: ", e);
		}
		return null;
	}

	/**
	 * Compare agent signature algorithm.
	 *
	 * @param algorithm
	 */
	public static boolean compareAlgorithm(String algorithm) {
		// The argument is the form that getAlgorithm produces; it is decoded and then matched
		// against the configured name, ignoring case.
		return StringUtils.equalsIgnoreCase(Env.AGENT_SIG_ALGORITHM, decodeBase64UrlSafe(algorithm));
	}

	/**
	 * Valid agent signature algorithm.
	 *
	 * @param algorithm
	 */
	public static boolean validAlgorithm(String algorithm) {
		return StringUtils.equalsIgnoreCase(ALG_HMAC_SHA256, algorithm) ||
			StringUtils.equalsIgnoreCase(ALG_HMAC_SHA384, algorithm) ||
			StringUtils.equalsIgnoreCase(ALG_HMAC_SHA512, algorithm);
	}

	public static boolean compare(String hmac1, String hmac2) {
		// Padding is stripped from both only when at least one lacks it, so abc= and abc compare
		// equal, while two padded values are compared as they are.
		if(isNoPadding(hmac1) || isNoPadding(hmac2)) {
			hmac1 = removePadding(hmac1);
			hmac2 = removePadding(hmac2);
		}
		return StringUtils.equals(hmac1, hmac2);
	}

	public static String getDefaultAlgorithm() {
		return ALG_HMAC_SHA512;
	}

	public static String getAlgorithm() {
		return encodeBase64UrlSafe(Env.AGENT_SIG_ALGORITHM);
	}

	private static String encodeBase64UrlSafe(String val) {
		return AgentUtils.encodeBase64UrlSafe(val);
	}

	private static String decodeBase64UrlSafe(String val) {
		return AgentUtils.decodeBase64UrlSafe(val);
	}

	public static boolean isNoPadding(String base64) {
		return !StringUtils.contains(base64, "=");
	}

	public static String removePadding(String base64) {
		return StringUtils.replace(base64, "=", "");
	}

	private static byte[] toByteArray(final String hexString) {
		// Two hex digits make one byte, e.g. "0aff" gives 0x0a, 0xff. The length must be even:
		// with an odd length the last step reads past the end and throws.
		byte[] data = new byte[hexString.length()/2];
		for(int i=0;i<hexString.length();i+=2) {
			data[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
				+ Character.digit(hexString.charAt(i+1), 16));
		}
		return data;
	}

	private HMAC() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
