/*
 * Holds agent settings as public static fields shared by all readers; the non-final ones stay null
 * or false until assigned, and WebAgent reads IDPM_DOMAIN_CONTEXT, IDPM_DOWN_REDIRECT_PAGE and
 * AGENT_PROVIDER_NAME.
 */
package com.calsalor.sso.sp.config;

/**
 * Holds the agent settings.
 */
public class Env {
	
	public static String IDPM_DOMAIN_CONTEXT;
	public static String IDPM_DOWN_REDIRECT_PAGE;
	public static String SSO_LOGIN_URL;
	public static String SSO_LOGOUT_URL;

	public static String SPO_LOGIN_PAGE_URI;
	public static String SPO_LOGIN_AFTER_PAGE;
	public static String SPO_DUPLICATE_LOGIN_SELECT_URI;
	
	public static String SPM_SAML_RES_URI;
	
	public static String SPM_LOGOUT_RES_URI;
	
	public static String SPN_CLIENT_IP_HEADER;
	public static String SPN_CLIENT_PROTOCOL_HEADER;
	
	public static String AGENT_PROVIDER_NAME;
	public static String AGENT_SIG_ALGORITHM;
	public static String AGENT_SIG_ALG_KEY;
	
	public static boolean SPM_USE_IDP_AUTHENTICATION;
	
	
	
	// Default
	public final static String DEFAULT_SESSION_USERID = "RathonSSO_USER_ID";
	/**
	 * Same strings as Constants.IDP_SESSION_KEY, and DEFAULT_SESSION_USERID matches
	 * Constants.RTSSO_USER_ID.
	 */
	public final static String IDP_SESSION_KEY = "IDP_SESSION_ID";
	public final static String PW_REMAIN = "RathonSSO_PW_Remain";
}
