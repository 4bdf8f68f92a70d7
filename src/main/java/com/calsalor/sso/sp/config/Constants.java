/*
 * Gathers the fixed strings the agent shares: session attribute names, request parameter names,
 * SAML status and namespace URNs, URI paths and query fragments, and two templates with
 * placeholders. WebAgent reads and writes the session keys, writes Param.REQUEST_ALL as hidden
 * form inputs, appends URI.REDIRECT_PARAM to redirect addresses and fills the placeholders of
 * HTML.JAVA_SCRIPT. Several URI values are built by StringUtils.join when the class initializes,
 * so each must be declared after the values it joins.
 */
package com.calsalor.sso.sp.config;

import com.calsalor.sso.util.StringUtils;

public class Constants {
	
	public final static String IDP_SESSION_PERSISTENCE_KEY = "IDP_SESSION_PERSISTENCE";
	public final static String IDP_SESSION_KEY = "IDP_SESSION_ID";
	public final static String IDP_SESSION_UPDATE = "IDP_SESSION_UPDATE";
	/**
	 * getAuthToken adds this attribute's value to the token JSON as IDP_TOKEN only when it is not
	 * blank.
	 */
	public final static String IDP_TOKEN_KEY = "IDP_SESSION_TOKEN";
	
	public final static String RTSSO_SP_SESSION = "__RTSSO_SP_SESSION";
	public final static String SLO_REQ_ID = "SLO_REQ_ID";
	
	public final static String RTSSO_UNIQUE_ID = "RathonSSO_UniqueID";
	/**
	 * When InternalOption.isSaveSpToken() is true and this attribute is not blank,
	 * requestAuthentication copies it into the RathonSSO_TimeStamp cookie.
	 */
	public final static String RTSSO_UNIQUE_ID_C = "RathonSSO_UniqueID_C";
	public final static String RTSSO_USER_ID = "RathonSSO_USER_ID";
	public final static String RTSSO_PW_REMAIN = "RathonSSO_PW_Remain";
	/**
	 * isRedirectURL reads this once and removes it; only a Boolean false stops the login redirect,
	 * and an absent or non-Boolean value means redirect.
	 */
	public final static String RTSSO_LOGIN_REDIRECT = "Rathon_Login_Redirect";
	/**
	 * completeEmergencyLogin sets this to true; while the IdP health check fails, a non-null value
	 * makes requestAuthentication return false instead of redirecting to the down page.
	 */
	public final static String RTSSO_EMERGENCY = "RathonSSO_Emergency_LoggedIn";
	
	
	public final static String DEFAULT_ENCODING = "UTF-8";
	
	
	
	public static class Template {
		/**
		 * Each ::NAME:: token marks a value to substitute into an attribute or the Issuer text,
		 * while ProviderIndex and Version are fixed.
		 */
		public final static String LOGIN_REQUEST = 
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
				"<saml2p:AuthnRequest xmlns:saml2p=\"urn:oasis:names:tc:SAML:2.0:protocol\" " + 		// head
				"AssertionConsumerServiceURL=\""			+ "::ASSERTION_CONSUMER_SERVICE_URL::" + "\" "	+ 		// attr
				"Destination=\"" 							+ "::DESTINATION::" + "\" "						+ 		// attr
				"ID=\"" 									+ "::UNIQUE_ID::" + "\" "							+ 		// attr
				"IssueInstant=\""							+ "::ISSUE_INSTANT::" + "\" " 					+		// attr
				"ProtocolBinding=\""						+ "::PROTOCOL_BINDING::" + "\" "					+		// attr
				"ProviderName=\""							+ "::PROVIDER_NAME::" + "\" "	 					+		// attr
				"ProviderIndex=\"0\" "										
				+ "DuplicateLoginSelectURL=\""				+ "::DUPLICATE_SELECT_URL::" + "\" "				+		// attr
				"LogoutURL=\""								+ "::LOGOUT_URL::" + "\" "						+		// attr
				"ErrorURL=\""								+ "::ERROR_URL::" + "\" "							+		// attr
				"Version=\"2.0\">" 																						+		// body
				"<saml2:Issuer xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + "::ISSUER::" + "</saml2:Issuer>" +	// parameter
				"</saml2p:AuthnRequest>";
	}
	
	public static class Param {	
		public static final String SAML_REQUEST 	= "SAMLRequest";
		public static final String SAML_RESPONSE 	= "SAMLResponse";
		public static final String SAML_ENCODING 	= "SAMLEncoding";
		public static final String RELAY_STATE 		= "RelayState";
		public static final String LOGIN_URL 		= "LoginUrl";
		public static final String LOGOUT_URL 		= "LogoutUrl";
		public static final String SIG_ALG 			= "SigAlg";
		public static final String SIGNATURE 		= "Signature";
		/**
		 * getLoginFormParameter writes one hidden input per entry in this order, so a name added
		 * here shows up in every login form; SAML_RESPONSE, RTSIGNONPAGE and RTSSO are not
		 * included.
		 */
		public final static String[] REQUEST_ALL = {
				SAML_REQUEST, SAML_ENCODING, RELAY_STATE,
				LOGIN_URL, LOGOUT_URL, SIG_ALG, SIGNATURE
		};
		
		public static final String RTSIGNONPAGE		= "__RTSIGNONPAGE"; 		// SP 비상시 로그인 페이지 
		
		public static final String RTSSO			= "RtSSO";

	}
	
	public static class Attribute {
		public static final String SERVLET_REUQEST_FORWARD 		= "javax.servlet.forward.request_uri";
		public static final String AUTHENTICATION_RELAY_STATE 	= "rathonsso.tray_to_sso.relay_state";
	}
	
	public static class SAML {
		public final static String REQUEST_SUCCEEDED 			= "urn:oasis:names:tc:SAML:2.0:status:Success";
		public final static String AUTHN_FAILED 				= "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed";

		public final static String HTTP_REDIRECT_BINDING 		= "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
		public final static String DEFALTE_ENCODING_BINDING 	= "urn:oasis:names:tc:SAML:2.0:bindings:URL-Encoding:DEFLATE";
		
		public final static String NAMESPACE_SAML 				= "urn:oasis:names:tc:SAML:2.0:assertion";
		public final static String NAMESPACE_SAMLP 				= "urn:oasis:names:tc:SAML:2.0:protocol";
	}
	
	public static class URI {
		public static final String DISPATCH = "/dispatch";
		/**
		 * The join runs at class initialization, so DISPATCH must already hold "/dispatch"; this
		 * yields "/dispatch/sso".
		 */
		public static final String DISPATCH_SSO = StringUtils.join(new String[] {
				DISPATCH, "/sso"
		});
		public static final String DISPATCH_SLO = StringUtils.join(new String[] {
				DISPATCH, "/slo"
		});
		
		public static final String DISPATCH_LOGIN = StringUtils.join(new String[] {
				DISPATCH, "/login"
		});
		public static final String DISPATCH_LOGOUT = StringUtils.join(new String[] {
				DISPATCH, "/logout"
		});
		public static final String DISPATCH_SESSION = StringUtils.join(new String[] {
				DISPATCH, "/session"
		});
		
		public static final String API = "/api";
		public static final String API_AUTHN = StringUtils.join(new String[] {
				API, "/authn"
		});
		/**
		 * Joins to "/api/authn/key"; verifyAPIKey posts the key to IDPM_DOMAIN_CONTEXT plus this
		 * path and accepts only a "true" answer, ignoring case.
		 */
		public static final String API_AUTHN_KEY = StringUtils.join(new String[] {
				API_AUTHN, "/key"
		});
		
		public static final String RELAYSTATE_PARAM = "?RelayState=";
		public static final String RETURNVALUE_PARAM = "?SsoReturnValue=";
		/**
		 * Starts with "&" because it is appended after an address that already carries a query, as
		 * in ...&RtSsoRedirect=true; trayAuthentication treats an address equal to this plus
		 * "true" as having nothing to redirect to.
		 */
		public static final String REDIRECT_PARAM = "&RtSsoRedirect=";
		
		/**
		 * getAuthTokenWithParam puts this "RtSSO=" prefix before the encrypted, URL-encoded token.
		 */
		public static final String RTSSO_PARAM = Param.RTSSO + "=";
	}
	
	public static class HTML {
		public static final String JAVA_SCRIPT = 
				"<script src=\"{IDPM_DOMAIN_CONTEXT}/rtjs/jquery-3.6.0.min.js\"></script>" +
				"<script src=\"{IDPM_DOMAIN_CONTEXT}/rtjs/promise.min.js\"></script>" +
				"<script src=\"{IDPM_DOMAIN_CONTEXT}/rtjs/rathonsso-rtjs.min.js\"></script>" + 
				"<script src=\"{IDPM_DOMAIN_CONTEXT}/rtjs/sp/rathonsso-rtjs-sp.min.js\"></script>"+
				"<script src=\"{IDPM_DOMAIN_CONTEXT}/rtjs/sp/rathonsso-sp-config.js\"></script>" + 
				"<script src=\"{IDPM_DOMAIN_CONTEXT}/rtjs/sp/rathonsso-sp-config.{AGENT_PROVIDER_NAME}.js\"></script>" + 
				"<script>" + 
					"window.addEventListener('load',function(){" + 
						"rathonsso.init();" + 
						"rathonsso.requestAuthentication({REDIRECT_URL});" + 
					"});"	+
				"</script>";
		
	}
}
