/*
 * Ends a user's SP session in one of two ways. requestLogout posts the user id and IdP session id
 * to the IdP logout endpoint to trigger single logout. It returns "S", or "F" when the session has
 * no IdP session id. Its finally block invalidates the session on every path, after the ids have
 * been read. redirectLogout skips the back-channel call, invalidates the session and sends the
 * browser to the SSO logout URL, with the relay state parameter appended when present.
 */
package com.calsalor.sso.sp.agent.web;

import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.util.HttpExecutor;
import com.calsalor.sso.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPLogoutRequester {
    private static final Logger log = LoggerFactory.getLogger(SPLogoutRequester.class);

    /**
     * SP Logout + Trigger SLO
     */
    public String requestLogout(HttpServletRequest req) throws Exception {
        try {
            // IdP에 해당 유저의 IDP_SESSION_ID를 포함한 POST 전송 (Trigger SLO)
            String userId = (String) req.getSession().getAttribute(Constants.RTSSO_USER_ID);
            String idpSessionId = (String) req.getSession().getAttribute(Constants.IDP_SESSION_KEY);
            // Only the IdP session id is required; a null user id is still sent.
            if (idpSessionId == null) {
                return "F";
            } else {
                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair(Constants.RTSSO_USER_ID, userId));
                parameters.add(new BasicNameValuePair(Constants.IDP_SESSION_KEY, idpSessionId));
                HttpExecutor.callPostForm(StringUtils.join(new String[]{Env.IDPM_DOMAIN_CONTEXT, Constants.URI.DISPATCH_LOGOUT}), parameters);
                return "S";
            }
        } catch (Exception e) {
            log.error("", e);
            // A failed post still reports "S", since the local session is invalidated regardless.
            return "S";
        } finally {
            req.getSession().invalidate();
        }
    }

    /**
     * don't use Trigger SLO
     */
    public void redirectLogout(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The relay state is read from the request parameter before the session is invalidated.
        String logoutUrl = StringUtils.isNotBlank(req.getParameter(Constants.Param.RELAY_STATE)) ? StringUtils.join(new String[]{Env.SSO_LOGOUT_URL, Constants.URI.RELAYSTATE_PARAM, req.getParameter(Constants.Param.RELAY_STATE)}) : Env.SSO_LOGOUT_URL;
        req.getSession().invalidate();
        resp.sendRedirect(logoutUrl);
    }
}
