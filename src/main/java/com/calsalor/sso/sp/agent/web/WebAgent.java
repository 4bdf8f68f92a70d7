package com.calsalor.sso.sp.agent.web;

import com.calsalor.sso.sp.IdpHealthChecker;
import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.HttpExecutor;
import com.calsalor.sso.util.RegExUtils;
import com.calsalor.sso.util.StringUtils;
import com.calsalor.sso.util.security.RTPacketCipher;
import com.calsalor.sso.util.security.RTPacketCipherException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the method for requesting SP's functions. 
 * It encapsulates the logic of 'Classes' that operate internally.
 */
public class WebAgent {
	private static final Logger log = LoggerFactory.getLogger(WebAgent.class);
	private AuthenticationRequester authRequester = new AuthenticationRequester();
	private SPLogoutRequester logoutRequester  = new SPLogoutRequester();
	/**
	 * Value sent as RtSsoRedirect by getRedirectURL(). It stays true until the three-argument
	 * requestAuthentication overrides it.
	 */
	private boolean redirect = true;

	/**
	 * getter for 'isRedirectable'
	 * 
	 * @return
	 */
	public boolean isRedirectable() {
		return authRequester.isRedirectable();
	}

	/**
	 * getter for 'RedirectURL'
	 * 
	 * @return
	 */
	public String getRedirectURL() {
		// Example: a requester URL "U" with redirect set to false gives "U&RtSsoRedirect=false".
		// The parameter begins with "&", so U must already carry a query string.
		return StringUtils.join(new String[] {
			authRequester.getRedirectURL(), 
			Constants.URI.REDIRECT_PARAM, 
			Boolean.toString(redirect) 
		});
	}

	/**
	 * Returns the request address of the authentication (IdP Address). 
	 * And if the processing in {@link #requestAuthentication(HttpServletRequest req)} has not been done, 
	 * the processing is done first. 
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * 
	 * @return String : URL of authentication request to IdP
	 */
	public String getRedirectURL(HttpServletRequest req) throws Exception {
		String redirectURL = authRequester.getRedirectURL();
		boolean actuallyRedirectable = authRequester.isRedirectable();

		// Authentication runs here only when no URL is cached yet. This overload always appends
		// true and ignores the redirect field.
		if (StringUtils.isBlank(redirectURL)) {
			actuallyRedirectable = authRequester.requestAuthentication(req);
			redirectURL = authRequester.getRedirectURL();
		}

		// Returns null when the requester reports that no redirect is possible.
		return actuallyRedirectable ? StringUtils.join(new String[] {
			redirectURL, 
			Constants.URI.REDIRECT_PARAM, 
			Boolean.toString(true) 
		}) : null;
	}

	/**
	 * session 의 'Rathon_Login_Redirect' attribute 를 꺼내 값을 리턴하고
	 * session 에서 attribute 를 remove 한다. 
	 * attribute 가 없으면 true 를 리턴한다. 
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * @return
	 */
	private boolean isRedirectURL(HttpServletRequest req) {
		// The flag is read once and then removed. A missing or non-Boolean value means true and is
		// left in the session.
		Object redirect = req.getSession().getAttribute(Constants.RTSSO_LOGIN_REDIRECT);
		if (redirect instanceof Boolean) {
			req.getSession().removeAttribute(Constants.RTSSO_LOGIN_REDIRECT);
			log.debug("Login Page Redirect: [{}]", redirect);
			return (Boolean) redirect;
		}
		else {
			return true;
		}
	}

	/**
	 * Set only by the one-argument requestAuthentication. trayAuthentication checks it to avoid
	 * requesting authentication a second time.
	 */
	private boolean callRequestAuthentication = false;
	/**
	 * It requests authentication to IdP. 
	 *  (It is called internally.)
	 *  
	 *  <p>
	 *  {@link AuthenticationRequester#requestAuthentication(req)}
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * 
	 * @return boolean 
	 */
	public boolean requestAuthentication(HttpServletRequest req) throws Exception {
		callRequestAuthentication = true;
		return authRequester.requestAuthentication(req);
	}

	/**
	 * Request authentication from IdP and automatically redirect to 200(Logined) or 302(redirect). 
	 * {@link requestAuthentication(HttpServletRequest req, HttpServletResponse res, boolean redirect)} <br>
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * @param res (javax.servlet.http.HttpServletResponse) : servlet response
	 * 
	 * @return boolean
	 */
	public boolean requestAuthentication(HttpServletRequest req, HttpServletResponse res) throws Exception {
		return requestAuthentication(req, res, true);
	}
	
	/**
	 * Request authentication from IdP and redirect automatically. 
	 *   {@link AuthenticationRequester#requestAuthentication(HttpServletRequest)}<br>
	 *   {@link InternalOption#isSaveSpToken()}
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * @param res (javax.servlet.http.HttpServletResponse) : servlet response
	 * @param redirect (boolean) : value of the RtSsoRedirect parameter in the redirect URL
	 * 
	 * @return boolean 
	 */
	public boolean requestAuthentication(HttpServletRequest req, HttpServletResponse res, boolean redirect) throws Exception {
		// Stored before any redirect so that getRedirectURL() uses this value.
		this.redirect = redirect;

		if (authRequester.requestAuthentication(req)) {
			if( InternalOption.isSaveSpToken() ) {
				// The cookie is written only when InternalOption allows it and the session holds a
				// non-blank RTSSO_UNIQUE_ID_C.
				String spSessionToken = (String) req.getSession().getAttribute(Constants.RTSSO_UNIQUE_ID_C);
				if (StringUtils.isNotBlank(spSessionToken)) {
					Cookie cookie = new Cookie("RathonSSO_TimeStamp", spSessionToken);
					// The context path limits the cookie to this web application.
					cookie.setPath(req.getContextPath());
					res.addCookie(cookie);
				}
			}
			
			// Reading the flag also removes it, so a false value suppresses the redirect for this
			// call only.
			if( isRedirectURL(req) ) {
				if (IdpHealthChecker.isAlive()) {
					res.sendRedirect(getRedirectURL());
				}
				else {
					// IdP가 동작중이지 않을 때, 비상로그인 성공(RathonSSO_Emergency_LoggedIn = true)한 경우 이 처리는 통과한다.
					Object emergencyFlag = req.getSession().getAttribute(Constants.RTSSO_EMERGENCY);
					// Any non-null value counts as a completed emergency login, as set by
					// completeEmergencyLogin.
					if (emergencyFlag == null) {
						res.sendRedirect(
								AgentUtils.addDomain(Env.IDPM_DOWN_REDIRECT_PAGE, AgentUtils.getIssuerName(req))
							);
					}
					else {
						// Returns false without writing a redirect, even though the requester
						// succeeded.
						return false;
					}
				}
			}
			// True means a redirect was sent, or was suppressed by the session flag.
			return true;
		}

		return false;
	}

	/**
	 * Request Logout at IdP as 'SP Initiated'. <br>
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * 
	 * @return String : logout url
	 */
	public String requestLogout(HttpServletRequest req) throws Exception {
		String url = logoutRequester.requestLogout(req);
		// The logout URL is built while the session is still valid. The session is invalidated
		// only afterwards.
		req.getSession().invalidate();
		return url;
	}

	/**
	 * Request Logout at IdP as 'SP Initiated'(redirect logout URL).<br>
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * @param res (javax.servlet.http.HttpServletResponse) : servlet response
	 */
	public void redirectLogout(HttpServletRequest req, HttpServletResponse res) throws Exception {
		logoutRequester.redirectLogout(req, res);
	}

	/**
	 * This string of returns can be inserted directly into the form in the login page.
	 * </p> It is enough to put this in the form for the post of the login page.
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * 
	 * @return String : hidden inputs for login form parameter
	 */
	public String getLoginFormParameter(HttpServletRequest req) {
		StringBuffer input = new StringBuffer();

		// Writes one hidden input for every name in REQUEST_ALL, in array order, whether or not
		// the request carries it (with an empty value when it does not).
		for (String key : Constants.Param.REQUEST_ALL) {
			input.append("<input type='hidden' name='")
			.append(key).append("' value='")
			.append(StringUtils.defaultString(escapeHtmlAttribute(req.getParameter(key)))).append("'/>");
		}

		return input.toString();
	}

	/**
	 * Escapes characters that would end or break out of an HTML attribute value.
	 * A null value is returned as null.
	 */
	private static String escapeHtmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		// Both quote kinds are escaped because the markup quotes values with "'". Example: a'b<c
		// becomes a&#39;b&lt;c.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Request authentication information to IdP sending the 'IDP_SESSION_ID' in session.
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * 
	 * @return Map<String, String> (single map) : the requested authentication information
	 */
	public Map<String, String> getAuthentication(HttpServletRequest req){
		String userId = (String) req.getSession().getAttribute(Env.DEFAULT_SESSION_USERID);
		String idpSessionId = (String) req.getSession().getAttribute(Constants.IDP_SESSION_KEY);
		String uniqueId = (String) req.getSession().getAttribute(Constants.RTSSO_UNIQUE_ID);
		
		return getAuthentication(req, userId, idpSessionId, uniqueId);
	}
	/**
	 * Request authentication information to IdP by sending sessionId and param.
	 * <p>
	 * 
	 * @param request (javax.servlet.http.HttpServletRequest) : servlet request
	 * @param userId (String) : customize user id in SP Session
	 * @param idpSessionId (String) : {@link Constants#IDP_SESSION_KEY}
	 * @param uniqueId (String) : {@link Constants#RTSSO_UNIQUE_ID}
	 * 
	 * @return Map<String, String> (single map) : the requested authentication information
	 */
	public Map<String, String> getAuthentication(HttpServletRequest request, String userId, String idpSessionId, String uniqueId ){
		// A null answer is replaced by an empty map, so callers never receive null.
		Map<String, String> authInfo = new IdpApiRequester().getAuthentication(request, userId, idpSessionId, uniqueId );
		
		if( authInfo == null ) {
			authInfo = new HashMap<>();
		}
		return authInfo;
	}
	
	/**
	 * Produces "RtSSO=" followed by the token. It is just "RtSSO=" when encryption fails.
	 */
	public String getAuthTokenWithParam(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		sb.append(Constants.URI.RTSSO_PARAM);
		sb.append(getAuthToken(request));
		
		return sb.toString();
	}

	/**
	 * Returns the token <code>encoded</code> string using a session id and an external address. 
	 * Use this only if <code>self-authentication</code> is preceded.
	 * 
	 * @param request (javax.servlet.http.HttpServletRequest) : servlet request
	 * 
	 * @return String : the information of the received session of self-authentication
	 */
	public String getAuthToken(HttpServletRequest request) {
		String idpToken = (String) request.getSession().getAttribute(Constants.IDP_TOKEN_KEY);
		// The IDP_TOKEN member, with its leading comma, is added only when the session holds a
		// non-blank token.
		idpToken = StringUtils.isNotBlank(idpToken) ? StringUtils.join(new String[] {
				",\"IDP_TOKEN\":\"", idpToken, "\""
		}) : "";
		
		StringBuffer sb = new StringBuffer()
		.append('{')
		// idpSessionId
		.append("\"").append("IDP_ID").append("\":")
		.append("\"").append(request.getSession().getAttribute(Constants.IDP_SESSION_KEY)).append("\"")
		// RathonSSO_UniqueID
		.append(",\"").append("UNIQUE_ID").append("\":")
		.append("\"").append(request.getSession().getAttribute(Constants.RTSSO_UNIQUE_ID)).append("\"")
		// userID
		.append(",\"").append("USER_ID").append("\":")
		.append("\"").append(AgentUtils.escapeJson((String) request.getSession().getAttribute(Constants.RTSSO_USER_ID))).append("\"")
		// external Ipaddress
		.append(",\"").append("USER_IP").append("\":")
		.append("\"").append(AgentUtils.getClientIP(request)).append("\"")
		.append(",\"").append("TIME_STAMP").append("\":")
		.append("\"").append(AgentUtils.getDateTime()).append("\"")
		// IDP_TOKEN
		.append(idpToken)
		.append('}')
		;
			
		String ret= "";
		try {
			// The cipher output is URL-encoded so it can travel as a query value. Any failure
			// yields "", never null.
			ret = new RTPacketCipher().getEncrytion(sb.toString());
			ret = URLEncoder.encode(ret, Constants.DEFAULT_ENCODING);
		}
		catch (Exception e) {
			log.error("", e);
			ret = "";
		}
		return ret;
	}

	/**
	 * After the authentication of the SP is completed, when the SP updated the session, it sends the data to IDPM.
	 * 
	 * @param req (javax.servlet.http.HttpServletRequest) : servlet request
	 * 
	 * @return boolean
	 */
	public boolean updateSession(HttpServletRequest req) {
		return authRequester.updateSession(req);
	}
	
	/**
	 * 사용자의 SP 로그인 여부를 IdP에 전달하기 위한 session key 를 생성한다. 
	 * 해당 key 를 이용해 시스템 사용 중, session 만을 체크하여 사용자 로그인 체크를 진행한다. 
	 * 사용 전, 받게되는 session 정보가 valid 한지 verifyAPIKey 함수를 통해 확인 필요. 
	 *  
	 * @param req
	 * @return
	 */
	public String generateAPIKey(HttpServletRequest req) {
		String idpSessionId = (String) req.getSession().getAttribute(Constants.IDP_SESSION_KEY);
		String userId = (String) req.getSession().getAttribute(Constants.RTSSO_USER_ID);
		String spSessionId = (String) req.getSession().getAttribute(Constants.RTSSO_UNIQUE_ID);
		// All three session values are required; if any is blank the method returns null.
		if (StringUtils.isBlank(spSessionId) || StringUtils.isBlank(idpSessionId) || StringUtils.isBlank(userId) ) {
		    log.warn("SP session not found. First, please do 'requestAuthentication()'. Return null.");
			return null;
		}

		String sessionApiKey = null;
		try {
		    // Plaintext is "idpSessionId-userId". A cipher failure leaves the key null.
		    sessionApiKey = new RTPacketCipher().getEncrytion(StringUtils.join(new String[] {
		    	idpSessionId, "-", userId 
		    }));
        } catch (RTPacketCipherException e) {
		    log.error("", e);
        }
		
		return sessionApiKey;
	}
	
	/**
	 * 사용자가 SP 에서 인증된 사용자인지 여부를 API 로 호출하여 확인한다. 
	 * 
	 * @param sessionApiKey
	 * @return
	 */
	public boolean verifyAPIKey(String sessionApiKey) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("key", sessionApiKey));
		
		// IdP answers "true" for a valid key
		String response = HttpExecutor.callPostForm(
				StringUtils.join(new String[] {
						Env.IDPM_DOMAIN_CONTEXT,
						Constants.URI.API_AUTHN_KEY 
				}),
				params);
		
		// A null or any other response than "true", in any case, counts as invalid.
		return StringUtils.equalsIgnoreCase(response, "true");
	}
	
	public void completeEmergencyLogin(HttpServletRequest req) {
		// Marks the session so requestAuthentication returns false instead of redirecting to the
		// IdP-down page.
		req.getSession().setAttribute(Constants.RTSSO_EMERGENCY, true);
	}

	/**
	 * TrayAgent 이용시, SP 페이지 load 이후 SSO 인증을 처리하기 위한 함수로 
	 * rathonsso-rtjs-sp 라이브러리를 로드하고 rathonsso.requestAuthentication 를 호출한다. 
	 * 
	 * @param req
	 * @return
	 * @throws Exception 
	 */
	public String trayAuthentication(HttpServletRequest req) throws Exception {
		// Reuses the result of an earlier requestAuthentication(req) on this agent.
		if( !callRequestAuthentication ) {
			this.requestAuthentication(req);
		}
		
		String redirectUrl = getRedirectURL();
		// A URL equal to just "&RtSsoRedirect=true" is treated as empty. Otherwise it is wrapped
		// in single quotes to form a JavaScript string argument.
		if( redirectUrl != null && !Constants.URI.REDIRECT_PARAM.concat("true").equals(redirectUrl) ) {
			redirectUrl = StringUtils.join(new String[] { "'", redirectUrl, "'" });
		}
		else {
			redirectUrl = "";
		}
		
		String script = Constants.HTML.JAVA_SCRIPT;
		
		script = RegExUtils.replaceAll(script, "\\{IDPM_DOMAIN_CONTEXT\\}", 
											StringUtils.substringAfter(Env.IDPM_DOMAIN_CONTEXT, ":"));
		script = RegExUtils.replaceAll(script, "\\{AGENT_PROVIDER_NAME\\}", 
											Env.AGENT_PROVIDER_NAME);
		// An empty value leaves rathonsso.requestAuthentication() called with no argument.
		script = RegExUtils.replaceAll(script, "\\{REDIRECT_URL\\}", 
											redirectUrl);
		
		return script;
	}

}
