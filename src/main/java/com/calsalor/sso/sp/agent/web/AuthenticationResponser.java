/*
 * Handles the SAML response the IdP returns after sign-on. The browser form calls the handler to
 * parse the request, then settles which unique id the response must match: session first, then a
 * cookie, then the assertion's own. On success it checks the match, rotates the session id and
 * stores user and unique id. On authentication failure it records a flag so the session is not
 * sent to log in again. The no-argument form is used by IdpApiRequester for back-channel responses
 * and returns the attribute map with the user id added.
 */
package com.calsalor.sso.sp.agent.web;

import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.sp.handler.SamlAssertionHandler;
import com.calsalor.sso.sp.message.MessageBundle;
import com.calsalor.sso.util.StringUtils;

import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationResponser {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationResponser.class);
    @NonNull
    private SamlAssertionHandler assertionHandler;

    public AuthenticationResponser(@NonNull SamlAssertionHandler assertionHandler) {
        this.assertionHandler = assertionHandler;
    }

    public void authenticated(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        this.assertionHandler.processRequest(req);
        String uniqueId = (String)req.getSession().getAttribute(Constants.RTSSO_UNIQUE_ID_C);
        // Cookie lookup and cookie expiry happen only when InternalOption has the switch on;
        // otherwise a missing session id stays blank.
        if (InternalOption.isSaveSpToken()) {
            if (StringUtils.isBlank(uniqueId)) {
                log.warn("Not found [{}] in session.", Constants.RTSSO_UNIQUE_ID_C);
                log.debug(">>>>> request.getCookies(): is Null? {}", req.getCookies() == null ? true : req.getCookies().length);
                if (req.getCookies() != null) {
                    for (Cookie cookie : req.getCookies()) {
                        if (StringUtils.equals("RathonSSO_TimeStamp", cookie.getName())) {
                            uniqueId = cookie.getValue();
                            break;
                        }
                    }
                }
            }

            if (StringUtils.isBlank(uniqueId)) {
                log.warn("Not found [{}] in cookie.", Constants.RTSSO_UNIQUE_ID_C);
                uniqueId = this.assertionHandler.getUniqueId();
            }

            // expire the unique id cookie
            Cookie uniqueIdCookie = new Cookie("RathonSSO_TimeStamp", "");
            // Max-age 0 makes the browser delete its cookie of this name for the context path.
            uniqueIdCookie.setPath(req.getContextPath());
            uniqueIdCookie.setMaxAge(0);
            resp.addCookie(uniqueIdCookie);
        }

        log.debug("Get {}: [{}]", Constants.RTSSO_UNIQUE_ID_C, uniqueId);
        log.debug("Assertion StatusCode: [{}]", this.assertionHandler.getStatusCode());
        if (StringUtils.equals(this.assertionHandler.getStatusCode(), Constants.SAML.REQUEST_SUCCEEDED)) {
            // the response must answer the request issued to this browser
            if (StringUtils.isNotBlank(uniqueId) && !StringUtils.equals(uniqueId, this.assertionHandler.getUniqueId())) {
                log.warn("[{}] and [{}] do not match [{}].", uniqueId, this.assertionHandler.getUniqueId(), Constants.RTSSO_UNIQUE_ID_C);
                throw new ServletException(MessageBundle.getInstance().getMessage("HMAC.003"));
            }
            try {
                // a new session id for the signed-in user
                req.changeSessionId();
                req.getSession().setAttribute(Constants.RTSSO_UNIQUE_ID, uniqueId);
                req.getSession().setAttribute(Constants.RTSSO_USER_ID, this.assertionHandler.getNameId());
                // Clearing the pending id means a later response on this session finds none in the
                // session.
                req.getSession().removeAttribute(Constants.RTSSO_UNIQUE_ID_C);
                req.getSession().removeAttribute(Constants.RTSSO_LOGIN_REDIRECT);
                log.debug("Single sign-on success. User: [{}], UniqueId: [{}]", this.assertionHandler.getNameId(), uniqueId);
            } catch (Exception e) {
                // Invalidating on any failure keeps a half-filled signed-in session from
                // surviving.
                req.getSession().invalidate();
                throw e;
            }
        } else if (StringUtils.equals(this.assertionHandler.getStatusCode(), Constants.SAML.AUTHN_FAILED)) {
            // Any other status code leaves the session untouched.
            req.getSession().setAttribute(Constants.RTSSO_LOGIN_REDIRECT, false);
        }

    }

    public Map<String, String> authenticated() throws Exception {
        Map<String, String> attributeMap = this.assertionHandler.processRequest();
        log.debug("Assertion StatusCode: [{}]", this.assertionHandler.getStatusCode());
        if (StringUtils.equals(this.assertionHandler.getStatusCode(), Constants.SAML.REQUEST_SUCCEEDED)) {
            // The user id is added only on success; otherwise the caller gets whatever map the
            // handler produced.
            attributeMap.put(Constants.RTSSO_USER_ID, this.assertionHandler.getNameId());
        }

        return attributeMap;
    }
}
