/*
 * Builds the parameters for a login request to the IdP and the redirect URL that carries them.
 * getRequestMap fills the LOGIN_REQUEST template from the builder fields and from the Env values
 * set at startup, then deflates it. It Base64-encodes the relay state and the login and logout
 * URLs and signs these values with HMAC. getRedirectURL appends the map as URL-encoded query
 * parameters to the IdP dispatch address.
 */
package com.calsalor.sso.sp.handler;

import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.HMAC;
import com.calsalor.sso.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

/**
 * SP에서 IdP에 인증을 요청할 때 사용되는 유틸성 클래스.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
public class SamlRequestHandler {

    /** SAMLRequest Issuer ID */
    private String issuerName;
    /** SAMLRequest Unique ID */
    private String uniqueId;
    /** 인증 요청 후 인증 완료 이후 도달하는 위치 */
    private String relayState;

    /** SAMLRequest utility 메서드 */
    public Map<String, String> getRequestMap() {
        // DESTINATION and DUPLICATE_SELECT_URL become empty when their Env path is blank, while
        // the other URLs are always combined with issuerName through AgentUtils.addDomain.
        String samlRequest = Constants.Template.LOGIN_REQUEST.replaceAll("::PROTOCOL_BINDING::", Constants.SAML.HTTP_REDIRECT_BINDING)
          .replaceAll("::ASSERTION_CONSUMER_SERVICE_URL::", AgentUtils.addDomain(Env.SPM_SAML_RES_URI, issuerName))
          .replaceAll("::UNIQUE_ID::", uniqueId)
          .replaceAll("::ISSUE_INSTANT::", AgentUtils.getDateTime())
          .replaceAll("::PROVIDER_NAME::", Env.AGENT_PROVIDER_NAME)
          .replaceAll("::ISSUER::", issuerName)
          .replaceAll("::DESTINATION::", StringUtils.isNotBlank(Env.SPO_LOGIN_AFTER_PAGE) ? AgentUtils.addDomain(Env.SPO_LOGIN_AFTER_PAGE, issuerName) : "")
          .replaceAll("::DUPLICATE_SELECT_URL::", StringUtils.isNotBlank(Env.SPO_DUPLICATE_LOGIN_SELECT_URI) ? AgentUtils.addDomain(Env.SPO_DUPLICATE_LOGIN_SELECT_URI, issuerName) : "")
          .replaceAll("::LOGOUT_URL::", AgentUtils.addDomain(Env.SPM_LOGOUT_RES_URI, issuerName))
          .replaceAll("::ERROR_URL::", AgentUtils.addDomain(Env.SPO_LOGIN_PAGE_URI, issuerName));
        log.debug("Create SamlRequest: [{}]", samlRequest);

        samlRequest = AgentUtils.deflate(samlRequest);
        // The relayState field itself is overwritten with its encoded form, so a second
        // getRequestMap or getRedirectURL call on the same instance encodes the already encoded
        // value again.
        relayState = AgentUtils.encodeBase64UrlSafe(relayState);

        // 로그인/로그아웃 URL Base64 URL-safe 인코딩
        String loginUrl = AgentUtils.addDomain(Env.SPO_LOGIN_PAGE_URI, issuerName);
        String logoutUrl = AgentUtils.addDomain(Env.SPM_LOGOUT_RES_URI, issuerName);
        loginUrl = AgentUtils.encodeBase64UrlSafe(loginUrl);
        logoutUrl = AgentUtils.encodeBase64UrlSafe(logoutUrl);

        // The signature covers the deflated request, the encoding constant, the relay state and
        // both encoded URLs in that order. The map receives exactly these strings, so any change
        // to one of them must happen before this line.
        String hmac = HMAC.generateBeforeUrlDecode(samlRequest, Constants.SAML.DEFALTE_ENCODING_BINDING, relayState, loginUrl, logoutUrl);
        System.out.println(hmac);

        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put(Constants.Param.SAML_REQUEST, samlRequest);
        requestMap.put(Constants.Param.SAML_ENCODING, Constants.SAML.DEFALTE_ENCODING_BINDING);
        requestMap.put(Constants.Param.RELAY_STATE, relayState);
        requestMap.put(Constants.Param.LOGIN_URL, loginUrl);
        requestMap.put(Constants.Param.LOGOUT_URL, logoutUrl);
        requestMap.put(Constants.Param.SIG_ALG, HMAC.getAlgorithm());
        requestMap.put(Constants.Param.SIGNATURE, hmac);
        return requestMap;
    }

    /** 리다이렉션 URL utility 메서드 */
    public String getRedirectURL() {
        return getRedirectURL(getRequestMap());
    }

    /** 리다이렉션 URL utility 메서드 */
    public String getRedirectURL(Map<String, String> requestMap) {
        // HashMap iteration order is unspecified, so parameter order in the URL may vary. Each
        // pair gets a trailing ampersand, and the last one is removed after the loop.
        StringBuffer redirectUrl = new StringBuffer(StringUtils.join(new String[] {Env.IDPM_DOMAIN_CONTEXT, Constants.URI.DISPATCH}));
        redirectUrl.append("?");
        for (String key : requestMap.keySet()) {
            redirectUrl.append(key).append("=");
            try {
                // URLEncoder turns spaces into plus signs, so the value x y is sent as x+y. Every
                // Java platform must support UTF-8, so the raw fallback is not expected to run.
                redirectUrl.append(URLEncoder.encode(requestMap.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                redirectUrl.append(requestMap.get(key));
            }
            redirectUrl.append("&");
        }
        // With an empty map this removes the question mark instead.
        redirectUrl.deleteCharAt(redirectUrl.length() - 1);
        log.debug("SamlRequest RedirectURL: [{}]", redirectUrl);
        return redirectUrl.toString();
    }
}
