/*
 * Static helpers for request inspection and encoding. They rebuild the base URL that the client
 * saw for a request, honouring a configured protocol header. They pick the client address from a
 * configured header, then a fixed header list, then the socket peer. They also compress text with
 * raw DEFLATE into URL-safe Base64 and convert between strings, UTF-8 bytes and Base64. A shared
 * LOCK serialises deflate and getUniqueId.
 */
package com.calsalor.sso.util;

import com.calsalor.sso.sp.config.Env;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgentUtils {

	private static final Logger log = LoggerFactory.getLogger(AgentUtils.class);

	/**
	 * An empty array used only as the monitor that deflate and getUniqueId synchronise on.
	 */
	private static final Object	LOCK = new Object[0];

	/**
	 * getClientIP tries these headers in this order when the configured header gives no usable
	 * value.
	 */
	private static final String[] DEFAULT_HEADERS = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP",
		"HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR", "X-Real-IP", "X-RealIP", "REMOTE_ADDR" };

	/**
	 * Instant values are in UTC, so the literal Z suffix matches the printed time.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMAT =
		DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private static final String	CHARSET = "UTF-8";

	/**
	 * Deflate string.
	 *
	 */
	public static String deflate(String message) {
		synchronized(LOCK) {
			// Deflates the data into DEFLATED format
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// nowrap=true writes raw DEFLATE data with no zlib header or checksum, so the receiver
			// must inflate in nowrap mode as well.
			Deflater deflater = new Deflater(Deflater.DEFLATED, true);
			deflater.setInput(getBytes(message));
			deflater.finish();
			// After finish(), deflate is called until all output is drained, 1024 bytes at a time;
			// each call returns how many bytes it put into buffer.
			while(!deflater.finished()) {
				data.write(buffer, 0, deflater.deflate(buffer));
			}
			// Releases the native memory the Deflater holds; the object cannot be used after this.
			deflater.end();
			return encodeBase64UrlSafe(data.toByteArray());
		}
	}

	public static String getUniqueId(HttpServletRequest request) {
		synchronized(LOCK) {
			// The id is the session id, the `_` separator and the current time in milliseconds;
			// getSession() creates a session if the request has none. Example: session ABC at 1000
			// ms gives ABC`_`1000.
			return StringUtils.join(request.getSession().getId(), "`_`", String.valueOf(Instant.now().getMillis()));
		}
	}

	public static String addDomain(String uri, String domain) {
		return StringUtils.isNotBlank(uri) ?
			(!StringUtils.startsWithIgnoreCase(uri, "https://") &&
			!StringUtils.startsWithIgnoreCase(uri, "http://")) ?
				StringUtils.join(domain, uri) : uri : null;
	}

	public static String getIssuerName(HttpServletRequest request) {
		boolean secure = request.isSecure();
		int serverPort = request.getServerPort();
		String clientProtocol = null;
		try {
			clientProtocol = request.getHeader(Env.SPN_CLIENT_PROTOCOL_HEADER);
		} catch(Exception e) {
			log.warn("HttpServletRequest.getHeader({})"
				+ " Exception: {}", Env.SPN_CLIENT_PROTOCOL_HEADER, e.getMessage());
			clientProtocol = secure ? "https" : "http";
		}
		// A plain request that the protocol header marks as https is treated as secure. Port 80 is
		// remapped to 443 so that it is left out of the URL below.
		if(!secure && StringUtils.equalsIgnoreCase("https", clientProtocol)) {
			secure = true;
			serverPort = (serverPort == 80) ? 443 : serverPort;
		}
		StringBuffer issuerName = new StringBuffer();
		issuerName.append("http").append(secure ? "s" : "").append("://");
		issuerName.append(request.getServerName());
		if((!secure && serverPort != 80) || (secure && serverPort != 443)) {
			issuerName.append(':').append(serverPort);
		}
		issuerName.append(request.getContextPath());
		return issuerName.toString();
	}

	/**
	 * Get client IP.
	 */
	public static String getClientIP(HttpServletRequest request) {

		String clientIP = null;

		if(StringUtils.isNotBlank(Env.SPN_CLIENT_IP_HEADER)) {
			clientIP = getHeader(request, Env.SPN_CLIENT_IP_HEADER);
		}

		// isGetIP rejects blank values and the literal "unknown", so such a header falls through
		// to the next source.
		if(isGetIP(clientIP)) {
			log.trace("Type1: [{}]", clientIP);
			return correctIP(clientIP);
		}

		for(String headerName : DEFAULT_HEADERS) {

			clientIP = getHeader(request, headerName);

			if(isGetIP(clientIP)) {
				log.trace("Type2: [{}]", clientIP);
				return correctIP(clientIP);
			}
		}

		// When no header gives an address, the socket peer address is used.
		clientIP = request.getRemoteAddr();

		log.trace("Type3: [{}]", clientIP);
		return correctIP(clientIP);
	}

	private static String getHeader(HttpServletRequest request, String name) {
		try {
			return request.getHeader(name);
		} catch(Exception e) {
			log.warn("HttpServletRequest.getHeader({})"
				+ " Exception: {}", Env.SPN_CLIENT_IP_HEADER, e.getMessage());
		}
		return null;
	}

	private static boolean isGetIP(String clientIP) {
		return StringUtils.isNotBlank(clientIP) && !StringUtils.equalsIgnoreCase("unknown", clientIP);
	}

	private static String correctIP(String clientIP) {
		/*
		 * Maps the IPv6 localhost (::1) to 127.0.0.1 and, for a comma-separated list,
		 * keeps only the last entry.
		 */
		return StringUtils.equals("::1", clientIP) ? "127.0.0.1" : StringUtils.contains(clientIP, ",") ?
			StringUtils.trim(StringUtils.substringAfterLast(clientIP, ",")) : clientIP;
	}

	/**
	 * Get date-time.
	 *
	 */
	public static String getDateTime() {
		return Instant.now().toString(DATE_TIME_FORMAT);
	}

	/**
	 * Get string from bytes.
	 *
	 * @param bytes
	 * @return string
	 */
	public static String newString(byte[] bytes) {
		try {
			// UTF-8 is a charset every Java platform must support, so the platform-default
			// fallback is not expected to run.
			return new String(bytes, CHARSET);
		} catch(UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	/**
	 * Get bytes from string.
	 *
	 * @param string
	 * @return bytes
	 */
	public static byte[] getBytes(String string) {
		try {
			return string.getBytes(CHARSET);
		} catch(UnsupportedEncodingException e) {
			return string.getBytes();
		}
	}

	/**
	 * Encode base64 string.
	 *
	 * @param stringData
	 * @return string
	 */
	public static String encodeBase64String(String stringData) {
		return encodeBase64String(getBytes(stringData));
	}

	/**
	 * Encode base64 string.
	 *
	 * @param binaryData
	 * @return string
	 */
	public static String encodeBase64String(byte[] binaryData) {
		return newString(new Base64().encode(binaryData));
	}

	/**
	 * Encode base64 url safe string.
	 *
	 * @param stringData
	 * @return string
	 */
	public static String encodeBase64UrlSafe(String stringData) {
		return encodeBase64UrlSafe(getBytes(stringData));
	}

	/**
	 * Encode base64 url safe string.
	 *
	 * @param binaryData
	 * @return string
	 */
	public static String encodeBase64UrlSafe(byte[] binaryData) {
		// Standard Base64 with + and / swapped for - and _; any = padding is kept.
		return StringUtils.replace(StringUtils.replace(encodeBase64String(binaryData), "+", "-"), "/", "_");
	}

	/**
	 * Decode base64 string.
	 *
	 * @param base64String
	 * @return string
	 */
	public static String decodeBase64String(String base64String) {
		return decodeBase64String(getBytes(base64String));
	}

	/**
	 * Decode base64 string.
	 *
	 * @param base64Data
	 * @return string
	 */
	public static String decodeBase64String(byte[] base64Data) {
		return newString(new Base64().decode(base64Data));
	}

	/**
	 * Decode base64 string.
	 *
	 * @param base64String
	 * @return string
	 */
	public static String decodeBase64UrlSafe(String base64String) {
		// Undoes the URL-safe substitutions so that the standard decoder can read the text.
		base64String = StringUtils.replace(StringUtils.replace(base64String, "-", "+"), "_", "/");
		return decodeBase64String(getBytes(base64String));
	}

	/**
	 * Decode base64 string.
	 *
	 * @param base64Data
	 * @return string
	 */
	public static String decodeBase64UrlSafe(byte[] base64Data) {
		// The bytes are turned into text with the platform default charset before decoding.
		return decodeBase64UrlSafe(new String(base64Data));
	}

	/**
	 * Escape the quotes and backslashes of a JSON string value.
	 *
	 * @param value
	 * @return string
	 */
	public static String escapeJson(String value) {
		// Both replacements happen in one pass, so the backslash added before a quote is not
		// escaped again. Example: a"b becomes a\"b and a\b becomes a\\b.
		return StringUtils.replaceEach(value, new String[] { "\\", "\"" }, new String[] { "\\\\", "\\\"" });
	}

	public static boolean equalsServletRequest(HttpServletRequest request, CharSequence target) {
		return equalsServletRequest(request, getIssuerName(request), target);
	}

	public static boolean equalsServletRequest(HttpServletRequest request, String issuerName, CharSequence target) {
		return StringUtils.startsWithIgnoreCase(target, "http") ?
			StringUtils.equals(StringUtils.join(StringUtils.substringBeforeLast(issuerName,
				request.getContextPath()), request.getRequestURI()), target) :
				StringUtils.equals(request.getRequestURI(), StringUtils.join(request.getContextPath(),
					target));
	}

	private AgentUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
