/*
 * Servlet that routes each request by its path relative to the issuer: the SAML response endpoint,
 * the logout response endpoint, and helper endpoints for status, authentication, token and
 * configuration. doPost sends every route through doPerform. Any exception ends the session and
 * redirects the browser to the IdP logout dispatch, carrying the error message back to the login
 * page. The SAML route checks an HMAC over the raw response and relay state, lets the assertion
 * complete authentication and enforces its validity window. It then either auto-submits the
 * browser to the relay target or returns session data as JSON.
 */
package com.calsalor.sso.sp.agent.controller;

import com.calsalor.sso.sp.IdpHealthChecker;
import com.calsalor.sso.sp.agent.web.AuthenticationRequester;
import com.calsalor.sso.sp.agent.web.AuthenticationResponser;
import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.sp.handler.SamlAssertionHandler;
import com.calsalor.sso.sp.message.MessageBundle;
import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.HMAC;
import com.calsalor.sso.util.StringUtils;
import com.calsalor.sso.util.security.RTPacketCipher;
import com.calsalor.sso.util.security.RTPacketCipherException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceProviderDispatcher extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ServiceProviderDispatcher.class);

    private static final long serialVersionUID = -3146362728818656931L;

    private MessageBundle messageBundle = MessageBundle.getInstance();

    /**
     * Shared across all instances and requests. It is created on the first doPerform and used as
     * the cause when no route matches.
     */
    private static Throwable throwable = null;

    /**
     * Auto-submitting page sent after a SAML login. ::location:: is replaced by the escaped relay
     * path and ::input:: by hidden input tags.
     */
    private static  final String SEND_REDIRECT = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>ServiceProviderDispatcher</title>" +
                                                "<script>" +
                                                "window.onload=function(){document.forms[0].submit();}" +
                                                "</script></head><body>" +
                                                "<form method=\"get\" action=\"::location::\">::input::</form></body></html>";
    private static  final String INPUT_TAG = "<input type=\"hidden\" name=\"::name::\" value=\"::value::\"/>";
    private static  final String LOCATION = "::location::";
    private static  final String INPUT = "::input::";
    private static  final String PARAM_NAME = "::name::";
    private static  final String PARAM_VALUE = "::value::";

    /**
     * Accepts only standard-alphabet Base64 whose length is a multiple of four, with at most two
     * '=' pads. For example, "abcd" matches and "abc" does not.
     */
    private static final String BASE64_CHECK_REGEX = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";

    /**
     * Blank input returns false before the regex runs, so empty or whitespace relay states are
     * never decoded.
     */
    private boolean isBase64(String base64) {
        if(StringUtils.isNotBlank(base64)) {
            return base64.matches(BASE64_CHECK_REGEX);
        } else {
            return false;
        }
    }

    // Escapes a value for use inside an HTML attribute of the auto-submit form
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        // Only the five characters that can close an attribute or open a tag are replaced; a"b
        // becomes a&quot;b.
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

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException , IOException {
        this.doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Resolved before the try so that the error redirect can still build this issuer's login
        // page URL.
        final String issuerName =  AgentUtils.getIssuerName(request);
        try {
            this.doPerform(request, issuerName, response);
        } catch(Exception e) {
            log.error("", e);
            // Every failure, including a bad signature or an expired assertion, ends the current
            // session before the redirect.
            request.getSession().invalidate();
            // The error text is URL-encoded as the return value of the login page URL. That whole
            // URL is encoded again as the relay state of the IdP logout dispatch, so the message
            // survives two rounds of decoding.
            response.sendRedirect(StringUtils.join(Env.IDPM_DOMAIN_CONTEXT, Constants.URI.DISPATCH_LOGOUT, Constants.URI.RELAYSTATE_PARAM, URLEncoder.encode(StringUtils.join(AgentUtils.addDomain(Env.SPO_LOGIN_PAGE_URI, issuerName), Constants.URI.RETURNVALUE_PARAM, URLEncoder.encode(StringUtils.defaultIfBlank(e.getMessage(), e.toString()), "UTF-8")), "UTF-8")));
        }
    }

    private void doPerform(HttpServletRequest request, String issuerName, HttpServletResponse response) throws ServletException, IOException {
        if(null == throwable) {
            throwable =  new ServiceProviderDispatcherException(messageBundle.getMessage("ERROR.DISPATCHER.001"));
        }
        String origin = request.getHeader("Origin");
        // only the IdP's own pages may read these answers from another origin
        if (StringUtils.startsWithIgnoreCase(StringUtils.join(Env.IDPM_DOMAIN_CONTEXT, "/"), StringUtils.join(origin, "/"))) {
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Access-Control-Allow-Credentials", "true");
        }
        log.debug("ContextPath: [{}], ServletPath: [{}], RequestURI: [{}]", request.getContextPath(), request.getServletPath(), request.getRequestURI());
        // Routes are tested in order and the first matching path wins.
        if (AgentUtils.equalsServletRequest(request, issuerName, Env.SPM_SAML_RES_URI)) {

            log.debug("SamlResponse Request Method: [{}]", request.getMethod());

            Map<String, String[]> paramMap = request.getParameterMap();
            // Only POST is processed on this path. Any other method falls through with no body and
            // no error.
            if(StringUtils.equalsIgnoreCase("post", request.getMethod())) {
                // All four parameters are required, and only the first value of each is used.
                if(!paramMap.containsKey(Constants.Param.SAML_RESPONSE)
                   || !paramMap.containsKey(Constants.Param.RELAY_STATE)
                   || !paramMap.containsKey(Constants.Param.SIG_ALG)
                   || !paramMap.containsKey(Constants.Param.SIGNATURE)) {
                    throw new ServletException(messageBundle.getMessage("HMAC.001"));
                }

                String sigAlg = paramMap.get(Constants.Param.SIG_ALG)[0];
                String signature = paramMap.get(Constants.Param.SIGNATURE)[0];
                String samlResponse = paramMap.get(Constants.Param.SAML_RESPONSE)[0];
                String relayState = paramMap.get(Constants.Param.RELAY_STATE)[0];

                // An unsupported algorithm and a signature mismatch both end in the same HMAC.002
                // error.
                if (HMAC.compareAlgorithm(sigAlg)) {
                    // The HMAC is computed over the values exactly as received, before the relay
                    // state is Base64-decoded further down.
                    String hmac = HMAC.generateBeforeUrlDecode(samlResponse, relayState);
                    log.debug("HMAC: [{}]", hmac);

                    boolean sigResult = true;
                    if(!HMAC.compare(hmac, signature)) {
                        log.info("Server({}) & Agent({}) Not matched HMAC Data!!", signature, hmac);
                        sigResult = false;
                    }
                    if(!sigResult) {
                        throw new ServletException(messageBundle.getMessage("HMAC.002"));
                    }
                } else {
                    log.info("Server({}) & Agent({}) Not matched Signing Algorithm!!", sigAlg, HMAC.getAlgorithm());
                    throw new ServletException(messageBundle.getMessage("HMAC.002"));
                }
                try {
                    SamlAssertionHandler assertionHandler = new SamlAssertionHandler(samlResponse);
                    AuthenticationResponser authenticationResponser = new AuthenticationResponser(assertionHandler);
                    // Runs before the validity window is checked. If that check then fails, doPost
                    // still invalidates the session.
                    authenticationResponser.authenticated(request, response);
                    try {
                        long now = Instant.now().getMillis();
                        if(log.isDebugEnabled()) {
                            long notBefore = Instant.parse(assertionHandler.getNotBefore()).getMillis();
                            long notOnOrAfter = Instant.parse(assertionHandler.getNotOnOrAfter()).getMillis();
                            log.debug("SP Timestamp: [{} ({})]", Instant.ofEpochMilli(now).toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")), now);
                            log.debug("   NotBefore: [{} ({})], Verify [{}]", assertionHandler.getNotBefore(), notBefore, notBefore <= now);
                            log.debug("NotOnOrAfter: [{} ({})], Verify [{}]", assertionHandler.getNotOnOrAfter(), notOnOrAfter, notOnOrAfter >= now);
                        }
                        // Accepts only NotBefore <= now <= NotOnOrAfter, with no allowance for
                        // clock skew. An assertion whose NotOnOrAfter equals now still passes.
                        if(Instant.parse(assertionHandler.getNotBefore()).getMillis() > now) {
                            log.warn("SP Timestamp is slower than IDP Server.");
                            throw new ServletException();
                        }
                        if(Instant.parse(assertionHandler.getNotOnOrAfter()).getMillis() < now) {
                            log.warn("SP Timestamp is faster than IDP Server.");
                            throw new ServletException();
                        }
                    } catch (Exception e) {
                        if(!(e instanceof ServletException)) {
                            log.error("", e);
                        }
                        throw new ServletException(messageBundle.getMessage("HMAC.003"));
                    }
                    // Without NoneRedirectMode the browser gets the auto-submit page. With the
                    // value AJAX it gets JSON, and with any other value nothing is written.
                    if (!paramMap.containsKey("NoneRedirectMode")) {
                        // The relay state arrives URL-safe Base64 encoded and holds the target
                        // path plus an optional query.
                        relayState = AgentUtils.decodeBase64UrlSafe(relayState);
                        int queryIndex = StringUtils.indexOf(relayState, '?');

                        StringBuilder inputTags = new StringBuilder();
                        // A GET form submission replaces the query string of its action, so the
                        // query is carried as hidden inputs instead. For example, "/home?a=1&b"
                        // becomes action "/home" with inputs a=1 and b with an empty value.
                        if(queryIndex != -1) {
                            String queryString = StringUtils.substring(relayState, queryIndex + 1);
                            relayState = StringUtils.substring(relayState, 0, queryIndex);

                            log.debug("Mode: [Redirect], RelayState: [{}], QueryString: [{}]", relayState, queryString);
                            for(String nameValuePair : StringUtils.split(queryString, '&')) {
                                int idx = StringUtils.indexOf(nameValuePair, '=');
                                if(idx != -1) {
                                    // Names and values are URL-decoded here and HTML-escaped when
                                    // placed in the tag, so the form re-encodes them on submit.
                                    String name = URLDecoder.decode(StringUtils.substring(nameValuePair, 0, idx), "UTF-8");
                                    String value = URLDecoder.decode(StringUtils.substring(nameValuePair, idx + 1), "UTF-8");
                                    log.debug("Pair [name: {}, value: {}]", name, value);
                                    inputTags.append(StringUtils.replace(StringUtils.replace(INPUT_TAG, PARAM_NAME, escapeHtml(name)), PARAM_VALUE, escapeHtml(value)));
                                } else {
                                    nameValuePair = URLDecoder.decode(nameValuePair, "UTF-8");
                                    log.debug("Pair [name: {}, value: ]", nameValuePair);
                                    inputTags.append(StringUtils.replace(StringUtils.replace(INPUT_TAG, PARAM_NAME, escapeHtml(nameValuePair)), PARAM_VALUE, ""));
                                }
                            }
                        } else {
                            log.debug("Mode: [Redirect], RelayState: [{}]", relayState);
                        }

                        response.setContentType("text/html; charset=utf-8");
                        PrintWriter out = null;
                        try {
                            out = response.getWriter();
                            // Only the relay path is escaped at this point, because each input tag
                            // was already built from escaped values.
                            out.print(StringUtils.replace(StringUtils.replace(SEND_REDIRECT, LOCATION, escapeHtml(relayState)), INPUT, inputTags.toString()));
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase("AJAX",
                            paramMap.get("NoneRedirectMode")[0])) {
                        PrintWriter out = null;

                        try {
                            response.setContentType("application/json");
                            out = response.getWriter();
                            StringBuffer sb = new StringBuffer("{");
                            // The token is the IdP session key from the session, Base64-encoded. A
                            // missing attribute makes this throw, and the outer catch turns that
                            // into a ServletException.
                            sb.append("\"token\":\"").append(AgentUtils.encodeBase64String(((String) request.getSession().getAttribute(Constants.IDP_SESSION_KEY)).getBytes())).append("\"");
                            sb.append(",");
                            sb.append("\"userId\":\"").append(AgentUtils.escapeJson((String) request.getSession().getAttribute(Constants.RTSSO_USER_ID))).append("\"");
                            sb.append("}");
                            out.print(sb);

                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                } catch (Exception e) {

                    log.error("", e);
                    // Rewraps with only the message, so doPost's redirect carries the original
                    // error text, such as HMAC.003.
                    throw new ServletException(e.getMessage());
                }
            }

        } else if(AgentUtils.equalsServletRequest(request, issuerName, Env.SPM_LOGOUT_RES_URI)) {
            try {
                log.debug("Logout Request Session ID: [{}]", request.getSession().getId());
                // Logs the user's unique ID, or "SP" when none is stored, and then drops the local
                // session.
                log.info("[{}] logout finished", request.getSession().getAttribute(Constants.RTSSO_UNIQUE_ID) != null ? StringUtils.join("User: [", request.getSession().getAttribute(Constants.RTSSO_UNIQUE_ID), "]") : "SP" );
                request.getSession().invalidate();
            } catch (Exception e) {
                throw new ServletException(e);
            }
        } else if(AgentUtils.equalsServletRequest(request, issuerName, StringUtils.join(issuerName, request.getServletPath(), "/alive"))) {
            response.setContentType("text/plain");
            PrintWriter out = null;
            try {
                out = response.getWriter();
                // Prints "true" or "false" from the last health check. It reports true before any
                // check has run.
                out.print(IdpHealthChecker.isAlive());
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } else if(AgentUtils.equalsServletRequest(request, issuerName, StringUtils.join(issuerName, request.getServletPath(), "/authentication"))) {
            response.setContentType("text/plain");
            PrintWriter out = null;
            try {
                out = response.getWriter();

                // Rejects non-POST requests with 405 and a plain-text body, without reaching
                // doPost's redirect.
                if(!StringUtils.equalsIgnoreCase("post", request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    out.print("Not Allowed Method");
                    return;
                }

                boolean authentication = true;
                try {
                    String relayState = request.getParameter(Constants.Param.RELAY_STATE);

                    // The relay state comes from the parameter (decoded only if it looks like
                    // Base64), then the Referer header, then the Origin header.
                    if(StringUtils.isNotBlank(relayState)) {
                        if(this.isBase64(relayState)) {
                            relayState = AgentUtils.decodeBase64String(relayState);
                        }
                    } else {
                        relayState = request.getHeader("referer");
                    }

                    if(StringUtils.isBlank(relayState)) {
                        relayState = request.getHeader("Origin");
                    }
                    // Passed to AuthenticationRequester through a request attribute rather than an
                    // argument.
                    request.setAttribute(Constants.Attribute.AUTHENTICATION_RELAY_STATE, relayState);

                    AuthenticationRequester authenticationRequester = new AuthenticationRequester();
                    // A true result prints the redirect URL for the client. False answers with the
                    // IdP session data as JSON instead.
                    authentication = authenticationRequester.requestAuthentication(request);

                    if(authentication) {
                        out.print(authenticationRequester.getRedirectURL());
                    } else {
                        try {Thread.sleep(100);} catch(Exception e) {}
                        response.setContentType("application/json");
                        StringBuffer sb = new StringBuffer("{");
                        sb.append("\"token\":\"").append(AgentUtils.encodeBase64String(((String) request.getSession().getAttribute(Constants.IDP_SESSION_KEY)).getBytes())).append("\"");
                        sb.append(",");
                        sb.append("\"userId\":\"").append(AgentUtils.escapeJson((String) request.getSession().getAttribute(Constants.RTSSO_USER_ID))).append("\"");
                        sb.append(",");
                        // update and persistence are appended without quotes, as the string form
                        // of the session attribute. A missing attribute prints null.
                        sb.append("\"update\":").append(request.getSession().getAttribute(Constants.IDP_SESSION_UPDATE));
                        sb.append(",");
                        sb.append("\"persistence\":").append(request.getSession().getAttribute(Constants.IDP_SESSION_PERSISTENCE_KEY));
                        sb.append("}");
                        out.print(sb);
                    }
                } catch(Exception e) {
                    // Errors on this route answer 500 with the message, instead of reaching
                    // doPost's logout redirect.
                    e.printStackTrace();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    out.print(StringUtils.defaultIfBlank(e.getMessage(), e.toString()));
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } else if(AgentUtils.equalsServletRequest(request, issuerName, StringUtils.join(issuerName, request.getServletPath(), "/token"))) {
            response.setContentType("text/plain");
            PrintWriter out = null;
            try {
                out = response.getWriter();

                if(!StringUtils.equalsIgnoreCase("post", request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    out.print("Not Allowed Method");
                    return;
                }

                try {
                    RTPacketCipher packetCipher = new RTPacketCipher();
                    // The cipher input is the decoded token and the user ID joined by ";". The
                    // encrypted result is URL-encoded before it is written.
                    String token = packetCipher.getEncrytion(StringUtils.join(AgentUtils.decodeBase64String(request.getParameter("token")), ";", request.getParameter("userId")));
                    out.print(URLEncoder.encode(token, "UTF-8"));
                } catch(RTPacketCipherException e) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    out.print(e.getMessage());
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } else if(AgentUtils.equalsServletRequest(request, issuerName, StringUtils.join(issuerName, request.getServletPath(), "/info"))) {
            PrintWriter out = null;
            try {
                out = response.getWriter();

                if(!StringUtils.equalsIgnoreCase("post", request.getMethod())) {
                    response.setContentType("text/plain");
                    response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    out.print("Not Allowed Method");
                    return;
                }

                // Returns the IdP context, the login page URL with this issuer's domain, and the
                // provider name.
                response.setContentType("application/json");
                StringBuffer sb = new StringBuffer("{");
                sb.append("\"IDPM_DOMAIN_CONTEXT\":\"").append(Env.IDPM_DOMAIN_CONTEXT).append("\"");
                sb.append(",");
                sb.append("\"SPO_LOGIN_PAGE_URI\":\"").append(AgentUtils.addDomain(Env.SPO_LOGIN_PAGE_URI, issuerName)).append("\"");
                sb.append(",");
                sb.append("\"AGENT_PROVIDER_NAME\":\"").append(Env.AGENT_PROVIDER_NAME).append("\"");
                sb.append("}");
                out.print(sb);
            } finally {
                if (out != null) {
                    out.close();
                }
            }

        } else {
            // Unmatched paths become a ServletException caused by the shared dispatcher error,
            // which doPost turns into the logout redirect.
            throw new ServletException(throwable);
        }
    }
}
