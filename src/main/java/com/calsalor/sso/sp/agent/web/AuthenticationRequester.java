/*
 * Decides whether a request must be sent to the IdP to sign on, and keeps signed-in sessions fresh
 * with the IdP. requestAuthentication leaves the flag untouched when IdP authentication is off or
 * the sign-on-page parameter is "true". A session holding unique id, user id and IdP session key
 * counts as signed in, and only its persistence timestamp is handled. Otherwise it builds a SAML
 * request redirect URL carrying a relay state. Callers read getRedirectURL only after
 * requestAuthentication returns true. redirectURL and redirectable are per-instance state that no
 * shown code resets.
 */
package com.calsalor.sso.sp.agent.web;

import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.sp.handler.SamlRequestHandler;
import com.calsalor.sso.sp.session.SessionPersistenceOperator;
import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.RegExUtils;
import com.calsalor.sso.util.StringUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.joda.time.Instant;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationRequester {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationRequester.class);
    private String redirectURL;
    private boolean redirectable = false;

    public boolean requestAuthentication(HttpServletRequest req) throws Exception {
        if (!Env.SPM_USE_IDP_AUTHENTICATION) {
            return this.redirectable;
        } else if (!StringUtils.equalsIgnoreCase("true", req.getParameter(Constants.Param.RTSIGNONPAGE))) {
            if (!StringUtils.isAnyBlank((String)req.getSession().getAttribute(Constants.RTSSO_UNIQUE_ID), (String)req.getSession().getAttribute(Constants.RTSSO_USER_ID), (String)req.getSession().getAttribute(Constants.IDP_SESSION_KEY))) {
                long currentTime = Instant.now().getMillis();
                Object lastHandleTime = req.getSession().getAttribute(Constants.IDP_SESSION_PERSISTENCE_KEY);
                // A first visit with no Long stored only records the time, so the first background
                // refresh comes a minute later.
                if (lastHandleTime instanceof Long) {
                    // refresh the IdP session persistence at most once per minute
                    if (currentTime - (Long)lastHandleTime >= 60000L) {
                        try {
                            // The thread is started before the timestamp is stored, so if building
                            // or starting it throws, the old time stays and the next request tries
                            // again.
                            new Thread(SessionPersistenceOperator.builder().session(req.getSession()).build()).start();
                            req.getSession().setAttribute(Constants.IDP_SESSION_PERSISTENCE_KEY, currentTime);
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                } else {
                    log.debug("Set IDP Persistence Handle Time: [{}]", LocalDateTime.now());
                    req.getSession().setAttribute(Constants.IDP_SESSION_PERSISTENCE_KEY, currentTime);
                }
            } else {
                try {
                    String uniqueId = AgentUtils.getUniqueId(req);
                    // This pending id is what AuthenticationResponser later compares with the
                    // unique id inside the IdP's response.
                    req.getSession().setAttribute(Constants.RTSSO_UNIQUE_ID_C, uniqueId);
                    log.debug("Method: [{}], Session Create [{}={}]", req.getMethod(), Constants.RTSSO_UNIQUE_ID_C, uniqueId);
                    // A relay state already set as a request attribute wins; the URL-based one
                    // below is built only when it is blank.
                    String relayState = (String)req.getAttribute(Constants.Attribute.AUTHENTICATION_RELAY_STATE);
                    if (log.isDebugEnabled() && StringUtils.isNotBlank(relayState)) {
                        log.debug("rathonsso.tray_to_sso.relay_state: [{}]", relayState);
                    }

                    String rtSSO = null;
                    if (StringUtils.isBlank(relayState)) {
                        // A forwarded request reports the original path here, which is preferred
                        // over the absolute URL of the current request.
                        String uri = (String)req.getAttribute(Constants.Attribute.SERVLET_REUQEST_FORWARD);
                        String queryString = null;
                        if (StringUtils.isBlank(uri)) {
                            uri = req.getRequestURL().toString();
                            log.debug("javax.HttpServletRequest.getRequestURL: [{}]", uri);
                        } else {
                            log.debug("javax.servlet.forward.request_uri: [{}]", uri);
                        }

                        queryString = req.getQueryString();
                        // strip the RtSSO token from the query string; it is appended to the redirect URL instead
                        if (StringUtils.indexOf(queryString, Constants.URI.RTSSO_PARAM) != -1) {
                            // Example, with P standing for the parameter prefix: "a=1&Pxyz&b=2"
                            // gives rtSSO "xyz", removal leaves "a=1&&b=2", and collapsing "&&"
                            // gives "a=1&b=2".
                            rtSSO = StringUtils.substringBefore(StringUtils.substringAfter(queryString, Constants.URI.RTSSO_PARAM), "&");
                            queryString = StringUtils.replace(StringUtils.replace(queryString, StringUtils.join(new String[]{Constants.URI.RTSSO_PARAM, rtSSO}), ""), "&&", "&");
                            // If the token came first, removal leaves a leading "&", as in
                            // "Pxyz&b=2" becoming "&b=2" and then "b=2".
                            if (StringUtils.startsWith(queryString, "&")) {
                                queryString = StringUtils.substringAfter(queryString, "&");
                            }

                            if (StringUtils.endsWith(queryString, "&")) {
                                queryString = StringUtils.substringBeforeLast(queryString, "&");
                            }
                        }

                        log.debug("javax.HttpServletRequest.getQueryString: [{}]", queryString);
                        relayState = StringUtils.isBlank(queryString) ? uri : StringUtils.join(new String[]{uri, "?", queryString});
                    }

                    String issuerName = AgentUtils.getIssuerName(req);
                    // the path and query of the address, which is absolute or a forwarded path
                    String path = RegExUtils.replaceAll(relayState, "^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", "");
                    if (StringUtils.isEmpty(req.getContextPath())) {
                        relayState = StringUtils.join(new String[]{issuerName, path});
                    } else {
                        // With context path "/app", "/app/page?x=1" becomes "/page?x=1", so the
                        // relay state is issuerName followed by "/page?x=1".
                        relayState = StringUtils.join(new String[]{issuerName, StringUtils.substringAfter(path, req.getContextPath())});
                    }

                    log.debug("IssuerName: [{}]", issuerName);
                    log.debug("RelayState: [{}]", relayState);
                    this.redirectURL = SamlRequestHandler.builder().issuerName(issuerName).uniqueId(uniqueId).relayState(relayState).build().getRedirectURL();
                    if (StringUtils.isNotBlank(rtSSO)) {
                        // The token removed from the query is carried over onto the IdP redirect
                        // instead.
                        this.redirectURL = StringUtils.join(new String[]{this.redirectURL, "&", Constants.URI.RTSSO_PARAM, rtSSO});
                    }

                    // Set last, so a failure anywhere above leaves redirectable false and
                    // redirectURL unchanged.
                    this.redirectable = true;
                } catch (Exception e) {
                    log.error("", e);
                    // Every failure is rethrown as a ServletException after logging.
                    throw new ServletException(e);
                }
            }

            return this.redirectable;
        } else {
            return this.redirectable;
        }
    }

    /**
     * Runs the persistence update synchronously and returns its outcome. The timestamp is stored
     * only when execute reports success, so a failed update is retried by the per-minute check in
     * requestAuthentication.
     */
    public boolean updateSession(HttpServletRequest req) {
        long currentTime = Instant.now().getMillis();
        boolean update = SessionPersistenceOperator.builder().session(req.getSession()).build().execute();
        if (update) {
            req.getSession().setAttribute(Constants.IDP_SESSION_PERSISTENCE_KEY, currentTime);
        }

        return update;
    }

    public String getRedirectURL() {
        return this.redirectURL;
    }

    public boolean isRedirectable() {
        return this.redirectable;
    }
}
