package com.calsalor.sso;

import static com.calsalor.sso.SpFixture.SP;
import static com.calsalor.sso.SpFixture.fields;
import static com.calsalor.sso.SpFixture.idp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsalor.sso.SpFixture.Browser;
import com.calsalor.sso.sp.agent.web.InternalOption;
import com.calsalor.sso.sp.agent.web.WebAgent;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.security.RTPacketCipher;
import com.calsalor.sso.util.security.RTPacketCipherException;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class WebAgentTest {

    /**
     * Gives the session's IdP session id, or "null" when the session has none.
     */
    private static String idpSession(Browser browser) throws Exception {
        return browser.page((req, res) -> req.getSession().getAttribute("IDP_SESSION_ID"));
    }

    /**
     * Changes one character: index 30 becomes B if it was A and A otherwise, so the text always
     * changes; text shorter than 31 characters throws.
     */
    private static String changed(String text) {
        return text.substring(0, 30) + (text.charAt(30) == 'A' ? 'B' : 'A') + text.substring(31);
    }

    @Test
    void requestLogoutEndsTheIdpAndSpSessions() throws Exception {
        Browser browser = new Browser();
        browser.signIn("gina");
        String idpSession = idpSession(browser);
        // S when it ended the IdP and SP sessions; a fresh browser that never signed in gets F.
        assertEquals("S", browser.page((req, res) -> new WebAgent().requestLogout(req)));
        assertFalse(idp.isLive(idpSession, "gina"));
        assertEquals("null", idpSession(browser));
        assertEquals("F", new Browser().page((req, res) -> new WebAgent().requestLogout(req)));
    }

    @Test
    void redirectLogoutEndsTheSpSessionAndGoesToTheIdpLogout() throws Exception {
        Browser browser = new Browser();
        browser.signIn("hank");
        String back = SP + "/index.jsp";
        // The RelayState reaches the IdP logout URL decoded, and without one the URL has no query.
        HttpResponse<String> logout = browser.get(SP + "/index.jsp?logout=1&RelayState=" + URLEncoder.encode(back, "UTF-8"));
        assertEquals(Env.IDPM_DOMAIN_CONTEXT + "/dispatch/logout?RelayState=" + back, logout.headers().firstValue("Location").get());
        assertEquals("null", idpSession(browser));
        assertEquals(Env.IDPM_DOMAIN_CONTEXT + "/dispatch/logout", browser.get(SP + "/index.jsp?logout=1").headers().firstValue("Location").get());
    }

    @Test
    void getAuthenticationAnswersTheIdpAttributesOrNothingWhenRefused() throws Exception {
        Browser browser = new Browser();
        browser.signIn("ivy");
        // Answers the user id, an IdP session id matching the SP session's, and an IdP session
        // token.
        assertEquals("ivy true true", browser.page((req, res) -> {
            Map<String, String> attributes = new WebAgent().getAuthentication(req);
            return attributes.get("RathonSSO_USER_ID") + " " + attributes.get("IDP_SESSION_ID").equals(req.getSession().getAttribute("IDP_SESSION_ID"))
                    + " " + attributes.containsKey("IDP_SESSION_TOKEN");
        }));
        // The session's real ids with a user id that is not theirs give an empty map.
        assertEquals("{}", browser.page((req, res) -> new WebAgent().getAuthentication(req, "mallory",
                (String) req.getSession().getAttribute("IDP_SESSION_ID"), (String) req.getSession().getAttribute("RathonSSO_UniqueID"))));
    }

    @Test
    void updateSessionFollowsTheIdpSessionAndPagesRefreshItOnceAMinute() throws Exception {
        Browser browser = new Browser();
        browser.signIn("jack");
        assertEquals("true true", browser.page((req, res) -> {
            // Persistence is reset to 0; updateSession answers true and stores a positive value
            // there.
            req.getSession().setAttribute("IDP_SESSION_PERSISTENCE", 0L);
            return new WebAgent().updateSession(req) + " " + ((Long) req.getSession().getAttribute("IDP_SESSION_PERSISTENCE") > 0);
        }));

        // Persistence one second old (1000 ms) against 61 seconds old: requestAuthentication
        // answers false for both, and IDP_SESSION_UPDATE is still false right after the older one.
        String recent = browser.page((req, res) -> {
            req.getSession().setAttribute("IDP_SESSION_UPDATE", false);
            req.getSession().setAttribute("IDP_SESSION_PERSISTENCE", System.currentTimeMillis() - 1000);
            return new WebAgent().requestAuthentication(req);
        });
        String old = browser.page((req, res) -> {
            req.getSession().setAttribute("IDP_SESSION_PERSISTENCE", System.currentTimeMillis() - 61000);
            return new WebAgent().requestAuthentication(req) + " " + req.getSession().getAttribute("IDP_SESSION_UPDATE");
        });
        assertEquals("false", recent);
        assertEquals("false false", old);
        // Polls up to 50 times 100 ms, 5 seconds in all, because IDP_SESSION_UPDATE becomes true
        // only after the request has returned.
        for (int i = 0; i < 50 && !"true".equals(browser.page((req, res) -> req.getSession().getAttribute("IDP_SESSION_UPDATE"))); i++) {
            Thread.sleep(100);
        }
        assertEquals("true", browser.page((req, res) -> req.getSession().getAttribute("IDP_SESSION_UPDATE")));

        browser.post(Env.IDPM_DOMAIN_CONTEXT + "/dispatch/logout", Map.of("RathonSSO_USER_ID", "jack", "IDP_SESSION_ID", idpSession(browser)));
        assertEquals("false", browser.page((req, res) -> new WebAgent().updateSession(req)));
    }

    @Test
    void apiKeyVerifiesForALiveSessionOnly() throws Exception {
        Browser browser = new Browser();
        browser.signIn("kate");
        String key = browser.page((req, res) -> new WebAgent().generateAPIKey(req));
        WebAgent agent = new WebAgent();
        // The key is valid while the IdP session lives; one changed character, or the logout,
        // makes it fail.
        assertTrue(agent.verifyAPIKey(key));
        assertFalse(agent.verifyAPIKey(changed(key)));
        browser.page((req, res) -> new WebAgent().requestLogout(req));
        assertFalse(agent.verifyAPIKey(key));
        // Without a signed-in session there is no key.
        assertEquals("null", browser.page((req, res) -> new WebAgent().generateAPIKey(req)));
    }

    @Test
    void tokensDecryptToTheSessionAndRefuseChanges() throws Exception {
        Browser browser = new Browser();
        browser.signIn("liam");
        String idpSession = idpSession(browser);
        RTPacketCipher cipher = new RTPacketCipher();
        // getAuthToken decrypts to JSON whose IDP_ID is the session's IdP session id.
        String json = cipher.getDecryption(browser.page((req, res) -> new WebAgent().getAuthToken(req)));
        assertTrue(json.matches("\\{\"IDP_ID\":\"" + idpSession + "\",\"UNIQUE_ID\":\"[^\"]+\",\"USER_ID\":\"liam\",\"USER_IP\":\"[^\"]+\","
                + "\"TIME_STAMP\":\"[^\"]+\",\"IDP_TOKEN\":\"[^\"]+\"}"), json);
        String withParam = browser.page((req, res) -> new WebAgent().getAuthTokenWithParam(req));
        // The same kind of token, after an RtSSO= prefix.
        assertTrue(cipher.getDecryption(withParam.substring("RtSSO=".length())).contains("\"USER_ID\":\"liam\""), withParam);

        // The token endpoint takes the IdP session id in Base64 and answers the cipher text of
        // id;user, for example sessionid;liam.
        String token = browser.post(SP + "/dispatch/token", Map.of("token", AgentUtils.encodeBase64String(idpSession), "userId", "liam")).body();
        assertEquals(idpSession + ";liam", cipher.getDecryption(token));
        // The answer is URL-decoded before it is changed, and the changed cipher text fails to
        // decrypt.
        assertThrows(RTPacketCipherException.class, () -> cipher.getDecryption(changed(URLDecoder.decode(token, "UTF-8"))));
    }

    @Test
    void redirectUrlCarriesTheRedirectFlagAndIsNullWhenSignedIn() throws Exception {
        Browser browser = new Browser();
        String redirect = browser.page((req, res) -> {
            WebAgent agent = new WebAgent();
            // When not signed in, the URL goes to the IdP's /dispatch with RtSsoRedirect=true, and
            // isRedirectable answers true.
            return agent.getRedirectURL(req) + " " + agent.isRedirectable();
        });
        String idpUrl = Pattern.quote(Env.IDPM_DOMAIN_CONTEXT + "/dispatch?");
        assertTrue(redirect.matches(idpUrl + ".*&RtSsoRedirect=true true"), redirect);
        // Passing false still sends the redirect, only flagged RtSsoRedirect=false.
        HttpResponse<String> noRedirect = browser.page((req, res) -> new WebAgent().requestAuthentication(req, res, false), "");
        assertTrue(noRedirect.headers().firstValue("Location").get().matches(idpUrl + ".*&RtSsoRedirect=false"));
        browser.signIn("mia");
        // A signed-in session has no redirect URL.
        assertEquals("null", browser.page((req, res) -> new WebAgent().getRedirectURL(req)));
    }

    @Test
    void loginFormParameterEchoesEveryRequestFieldEscaped() throws Exception {
        // SAMLRequest decodes to a'b<c, which must come back escaped as &#39; and &lt; inside the
        // value quotes.
        String inputs = new Browser().page((req, res) -> new WebAgent().getLoginFormParameter(req), "SAMLRequest=a%27b%3Cc&Signature=s").body();
        // Seven hidden inputs in all: the two fields sent and others written even when empty, such
        // as SAMLEncoding.
        assertEquals(7, fields("<form>" + inputs + "</form>").size());
        assertTrue(inputs.startsWith("<input type='hidden' name='SAMLRequest' value='a&#39;b&lt;c'/><input type='hidden' name='SAMLEncoding' value=''/>"), inputs);
        assertTrue(inputs.endsWith("<input type='hidden' name='Signature' value='s'/>"), inputs);
    }

    @Test
    void trayAuthenticationScriptLoadsTheIdpScriptsWithTheRedirectUrl() throws Exception {
        Browser browser = new Browser();
        String script = browser.page((req, res) -> new WebAgent().trayAuthentication(req));
        // The script source comes from IDPM_DOMAIN_CONTEXT without its scheme and names the
        // provider, sample-sp.
        assertTrue(script.contains("<script src=\"//localhost:9080/idp/rtjs/sp/rathonsso-sp-config.sample-sp.js\"></script>"), script);
        assertTrue(script.matches(".*rathonsso\\.requestAuthentication\\('" + Pattern.quote(Env.IDPM_DOMAIN_CONTEXT + "/dispatch?") + "[^']+&RtSsoRedirect=true'\\);.*"), script);
        browser.signIn("nina");
        // Once signed in, the script calls requestAuthentication with no URL.
        assertTrue(browser.page((req, res) -> new WebAgent().trayAuthentication(req)).contains("rathonsso.requestAuthentication();"));
    }

    @Test
    void savedTokenCookieOutlivesTheSessionUntilTheResponseArrives() throws Exception {
        // The option is static, so it is reset in finally to keep the other tests on the default.
        InternalOption.setSaveSpToken(true);
        try {
            Browser browser = new Browser();
            HttpResponse<String> protectedPage = browser.get(SP + "/index.jsp");
            // The protected page stored the SP's token in this cookie before redirecting to the
            // IdP.
            String saved = browser.cookie("RathonSSO_TimeStamp");
            // Drops JSESSIONID so the response arrives in a new session; a copy is iterated
            // because the store is changed inside the loop.
            List.copyOf(browser.cookies.getCookieStore().getCookies()).stream().filter(c -> c.getName().equals("JSESSIONID"))
                    .forEach(c -> browser.cookies.getCookieStore().remove(null, c));

            // Goes on with the IdP URL from the first redirect, so the SAMLResponse answers the
            // request made in the lost session.
            Map<String, String> saml = fields(browser.submit(browser.get(protectedPage.headers().firstValue("Location").get()).body(), Map.of("userId", "omar")).body());
            HttpResponse<String> sso = browser.post(SP + "/dispatch/sso", saml);
            // The SP deletes the saved cookie once it has used it.
            assertTrue(sso.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("RathonSSO_TimeStamp=") && c.contains("Max-Age=0")));
            // The new session's unique id is the saved cookie's value, with the user signed in.
            assertEquals(saved + " omar", browser.page((req, res) -> req.getSession().getAttribute("RathonSSO_UniqueID") + " " + req.getSession().getAttribute("RathonSSO_USER_ID")));
        } finally {
            InternalOption.setSaveSpToken(false);
        }
    }
}
