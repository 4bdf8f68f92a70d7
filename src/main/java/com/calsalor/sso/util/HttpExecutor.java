/*
 * Sends HTTP requests through one shared, pooled Apache HttpClient and returns the response body
 * as text. The static block builds the client once, with a pool of up to 500 connections in total
 * and per route, 5-second timeouts for pool wait, connect and read, and keep-alive taken from the
 * server's Keep-Alive header. callPostForm and callPostJson build a POST entity and pass it to
 * call. call reads the body and always closes the response.
 */
package com.calsalor.sso.util;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP request execution utility class.
 */
public final class HttpExecutor {

	private static final Logger log = LoggerFactory.getLogger(HttpExecutor.class);

	/**
	 * The Keep-Alive parameter name, matched ignoring case.
	 */
	private static final String	TIMEOUT = "timeout";
	private static final String	ENCODING = "UTF-8";
	// millis
	private static final int TIMEOUT_MILLIS = 5000;
	private static final int MAX_TOTAL = 500;
	private static final int MAX_PER_ROUTE = 500;

	private static final CloseableHttpClient HTTP_CLIENT;

	static {

		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		connectionManager.setMaxTotal(MAX_TOTAL);
		connectionManager.setDefaultMaxPerRoute(MAX_PER_ROUTE);

		// The server's Keep-Alive timeout is given in seconds and converted to milliseconds;
		// without one, an idle connection is kept for TIMEOUT_MILLIS. Example: Keep-Alive:
		// timeout=30 gives 30000.
		ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				HeaderElementIterator it = new BasicHeaderElementIterator(
					response.headerIterator("Keep-Alive"));
				while(it.hasNext()) {
					HeaderElement he = it.nextElement();
					String param = he.getValue();
					if(param != null && he.getName().equalsIgnoreCase(TIMEOUT)) {
						// A value that is not a number throws NumberFormatException here.
						return Long.parseLong(param) * 1000;
					}
				}
				return TIMEOUT_MILLIS;
			}
		};

		// If building the context fails, the error is only logged and null is passed to the client
		// builder.
		SSLContext sslContext = null;
		try {
			sslContext = new SSLContextBuilder().loadTrustMaterial(null,
				new TrustSelfSignedStrategy()).build();
		} catch(KeyManagementException e) {
			// With debug logging on, the full stack trace is written; otherwise only the exception
			// text is written. The same pattern is used throughout.
			if(log.isDebugEnabled()) {
				log.error("", e);
			} else {
				log.error("{}", e.toString());
			}
		} catch(NoSuchAlgorithmException e) {
			if(log.isDebugEnabled()) {
				log.error("", e);
			} else {
				log.error("{}", e.toString());
			}
		} catch(KeyStoreException e) {
			if(log.isDebugEnabled()) {
				log.error("", e);
			} else {
				log.error("{}", e.toString());
			}
		}

		// Every request inherits these timeouts and the standard cookie policy unless it sets its
		// own config.
		HTTP_CLIENT = HttpClients.custom()
			.setDefaultRequestConfig(RequestConfig.custom()
				.setConnectionRequestTimeout(TIMEOUT_MILLIS)
				.setConnectTimeout(TIMEOUT_MILLIS)
				.setSocketTimeout(TIMEOUT_MILLIS)
				.setCookieSpec("standard")
				.build())
			.setKeepAliveStrategy(keepAliveStrategy)
			.setConnectionManager(connectionManager)
			.setSslcontext(sslContext)
			.setHostnameVerifier(new AllowAllHostnameVerifier())
			.build();

	}

	/**
	 * Call HTTP POST_FORM service.
	 *
	 * @param uri
	 * @param parameters
	 */
	public static String callPostForm(String uri, List<NameValuePair> parameters) {
		try {
			HttpPost httpPost = new HttpPost(uri);
			// Any exception while building the request is logged and gives null. A failure inside
			// call gives an empty string instead.
			httpPost.setEntity(new UrlEncodedFormEntity(parameters, ENCODING));
			return call(httpPost);
		} catch(Exception e) {
			if(log.isDebugEnabled()) {
				log.error("", e);
			} else {
				log.error("{}", e.toString());
			}
		}
		return null;
	}

	/**
	 * Call HTTP POST_JSON service.
	 *
	 * @param uri
	 * @param json
	 */
	public static String callPostJson(String uri, String json) {
		// Unlike callPostForm, exceptions thrown while building this request reach the caller.
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return call(httpPost);
	}

	/**
	 * Call.
	 *
	 * @param request
	 */
	public static String call(HttpUriRequest request) {

		CloseableHttpResponse httpResponse = null;

		// The buffer stays empty on failure, so a failed call returns "" rather than null.
		StringBuffer response = new StringBuffer();

		try {
			httpResponse = HTTP_CLIENT.execute(request);
			// The body is returned whatever the status code; a response with no entity throws here
			// and ends up as "".
			response.append(EntityUtils.toString(httpResponse.getEntity(), Consts.UTF_8));
		} catch(Exception e) {
			if(log.isDebugEnabled()) {
				log.error("", e);
			} else {
				log.error("{}", e.toString());
			}
		} finally {
			// The finally block closes the response even after a read failure, so the connection
			// goes back to the pool.
			if(httpResponse != null) {
				try {
					httpResponse.close();
				} catch(Exception e) {
					if(log.isDebugEnabled()) {
						log.error("", e);
					} else {
						log.error("{}", e.toString());
					}
				}
			}
		}

		return response.toString();
	}

	private HttpExecutor() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
