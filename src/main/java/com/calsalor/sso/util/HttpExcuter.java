/*
 * Sends HTTP requests through one pooled client that is built once when the class loads, and
 * returns each response body as text. The form and JSON helpers wrap their payload in a POST
 * entity and pass it to call, which executes the request, reads the whole body as UTF-8 and closes
 * the stream and the response. Every caller shares the static client along with its pool limits,
 * timeouts and keep-alive rule. The class cannot be instantiated.
 */
package com.calsalor.sso.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpExcuter {
	private static final Logger log = LoggerFactory.getLogger(HttpExcuter.class);
	private static final String TIMEOUT = "timeout";
	private static final String ENCODING = "UTF-8";
	/**
	 * One value serves as the connection-request, connect and socket timeout, and also as the
	 * keep-alive fallback.
	 */
	private static final int TIMEOUT_MILLIS = 5 * 1000;// 5 second(s)
	private static final int MAX_TOTAL = 500;// Max total connections
	private static final int MAX_PER_ROUTE = 500;// Default max connections per route
	private static final CloseableHttpClient HTTP_CLIENT;

	static {
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		connManager.setMaxTotal(MAX_TOTAL);
		connManager.setDefaultMaxPerRoute(MAX_PER_ROUTE);
		// A pooled connection that has been idle for more than 500 ms is checked before it is
		// leased again.
		connManager.setValidateAfterInactivity(500);
		
		// Keeps a connection reusable for the timeout the server sends in its Keep-Alive header,
		// given in seconds, so "timeout=30" yields 30000 ms; with no such element the default of
		// five seconds applies.
		ConnectionKeepAliveStrategy keepAliveStrat = new ConnectionKeepAliveStrategy() {
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
				while (it.hasNext()) {
					HeaderElement he = it.nextElement();
					String value = he.getValue();
					if (value != null && he.getName().equalsIgnoreCase(TIMEOUT)) {
						return Long.parseLong(value) * 1000;
					}
				}
				return TIMEOUT_MILLIS;
			}
		};

		SSLContext sslContext = null;
		try {
			sslContext = SSLContextBuilder.create().loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE).build();
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
			log.error("", e);
		}
		HTTP_CLIENT = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(TIMEOUT_MILLIS).
				setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).setCookieSpec(CookieSpecs.STANDARD).build()).
				setKeepAliveStrategy(keepAliveStrat).setConnectionManager(connManager).
				setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
	}

	/**
	 * Encodes the pairs as UTF-8 form data. Any exception from building the request or the entity
	 * is logged and yields null, whereas call itself returns an empty string when IO fails.
	 */
	public static String callPostForm(String uri, List<NameValuePair> formData) {
		try {
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(new UrlEncodedFormEntity(formData, ENCODING));
			return call(httpPost);
		} catch (Exception e) {
			log.error("", e);
		}
		return null;
	}

	/**
	 * Unlike callPostForm, this method catches nothing, so an exception from building the request,
	 * such as an invalid URI, reaches the caller.
	 */
	public static String callPostJson(String uri, String json) {
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return call(httpPost);
	}

	/**
	 * Returns the body whatever the status code. The nested try-with-resources closes the reader
	 * and stream before the response.
	 */
	public static String call(HttpUriRequest request) {
		StringBuffer resultBuffer = new StringBuffer();
		try {
			try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
				try (InputStream is = response.getEntity().getContent();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, ENCODING))) {
                    // Reads in chunks of 1024 chars and appends only the count actually read, so a
                    // short final chunk adds no stale characters from the previous read.
                    char[] buffer = new char[1024];
                    int count;
                    while ((count = br.read(buffer)) != -1) {
                        resultBuffer.append(buffer, 0, count);
                    }
                }
			}
		} catch (IOException e) {
			// A failure in either execute or reading ends here, is logged, and returns an empty
			// string rather than null.
			log.error("", e);
			// no part of a failed answer is returned
			resultBuffer.setLength(0);
		}
		return resultBuffer.toString();
	}

	/**
	 * Throws if it is ever reached, for example by reflection, so callers can use only the static
	 * methods.
	 */
	private HttpExcuter() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
