package com.calsalor.sso;

import static com.calsalor.sso.SpFixture.SP;
import static com.calsalor.sso.SpFixture.fields;
import static com.calsalor.sso.SpFixture.idp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsalor.sso.SpFixture.Browser;
import com.calsalor.sso.sp.IdpHealthChecker;
import com.calsalor.sso.sp.agent.web.WebAgent;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.sp.message.MessageBundle;
import com.calsalor.sso.util.AgentUtils;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Instant;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

class SingleSignOnTest {

    /**
     * Gives the place the SP's relay page sends the browser next; jsoup's selectFirst gives null
     * when the page has no form, so this then throws a NullPointerException.
     */
    private static String action(String html) {
        return Jsoup.parse(html).selectFirst("form").attr("action");
    }

    /**
     * Copies the form before changing it, so each tampered variant starts from the same original;
     * a null value drops the field instead of storing null, which Browser.post could not encode.
     */
    private static Map<String, String> with(Map<String, String> form, String name, String value) {
        Map<String, String> changed = new HashMap<>(form);
        if (value == null) {
            changed.remove(name);
        } else {
            changed.put(name, value);
        }
        return changed;
    }

    /** The form with this SAMLResponse in it, signed. */
    private static Map<String, String> signed(Map<String, String> form, String xml) {
        String samlResponse = AgentUtils.encodeBase64UrlSafe(xml);
        return with(with(form, "SAMLResponse", samlResponse), "Signature", idp.sign(samlResponse, form.get("RelayState")));
    }

    @Test
    void signInRoundTripFromTheProtectedPage() throws Exception {
        Browser browser = new Browser();
        HttpResponse<String> protectedPage = browser.get(SP + "/index.jsp?x=/sp/1&y=a%20b");
        assertEquals(302, protectedPage.statusCode());
        String idpUrl = protectedPage.headers().firstValue("Location").get();
        assertTrue(idpUrl.startsWith(Env.IDPM_DOMAIN_CONTEXT + "/dispatch?"), idpUrl);

        Map<String, String> saml = fields(browser.submit(browser.get(idpUrl).body(), Map.of("userId", "alice")).body());
        // Read before the SAMLResponse post, so the check below can see that a successful sign-in
        // gives the browser a new session id.
        String session = browser.cookie("JSESSIONID");
        String next = browser.post(SP + "/dispatch/sso", saml).body();
        assertNotEquals(session, browser.cookie("JSESSIONID"));
        assertEquals(SP + "/index.jsp", action(next));
        assertEquals(Map.of("x", "/sp/1", "y", "a b"), fields(next));
        assertTrue(browser.get(SP + "/index.jsp").body().contains("Signed in as alice."));

        String json = browser.post(SP + "/dispatch/authentication", Map.of()).body();
        Matcher token = Pattern.compile("\\{\"token\":\"([^\"]+)\",\"userId\":\"alice\",\"update\":true,\"persistence\":\\d+}").matcher(json);
        assertTrue(token.matches(), json);
        assertTrue(idp.isLive(AgentUtils.decodeBase64String(token.group(1)), "alice"));
    }

    @Test
    void authenticationTakesTheRelayStateGivenAndPostOnly() throws Exception {
        Browser browser = new Browser();
        String next = browser.signIn("bob", AgentUtils.encodeBase64String(SP + "/index.jsp?from=api"));
        assertEquals(SP + "/index.jsp", action(next));
        assertEquals(Map.of("from", "api"), fields(next));
        assertEquals(405, browser.get(SP + "/dispatch/authentication").statusCode());
    }

    @Test
    void ajaxModeAnswersTheTokenAsJson() throws Exception {
        Browser browser = new Browser();
        // NoneRedirectMode is added after signing; the signature covers only SAMLResponse and
        // RelayState, so it stays valid, and the SP answers bare JSON instead of the relay form.
        Map<String, String> saml = with(browser.samlForm("carol", SP + "/index.jsp"), "NoneRedirectMode", "AJAX");
        String json = browser.post(SP + "/dispatch/sso", saml).body();
        assertTrue(json.matches("\\{\"token\":\"[^\"]+\",\"userId\":\"carol\"}"), json);
    }

    @Test
    void ssoRefusesResponsesForAnotherRequestMissingTamperedExpiredOrFailed() throws Exception {
        Browser browser = new Browser();
        MessageBundle messages = MessageBundle.getInstance();
        Map<String, String> saml = browser.samlForm("dave", SP + "/index.jsp");
        String post = SP + "/dispatch/sso";
        browser.post(SP + "/dispatch/authentication", Map.of("RelayState", SP + "/index.jsp")); // a newer request in this session
        // The superseded request, the expired window and the failed status below are all expected
        // to be refused as HMAC.003.
        SpFixture.assertErrorRedirect(browser.post(post, saml), messages.getMessage("HMAC.003"));
        // A missing signature gives HMAC.001; a signature over other data, or a SigAlg other than
        // the one used to sign, gives HMAC.002.
        SpFixture.assertErrorRedirect(browser.post(post, with(saml, "Signature", null)), messages.getMessage("HMAC.001"));
        SpFixture.assertErrorRedirect(browser.post(post, with(saml, "Signature", idp.sign("other"))), messages.getMessage("HMAC.002"));
        SpFixture.assertErrorRedirect(browser.post(post, with(saml, "SigAlg", AgentUtils.encodeBase64UrlSafe("hmacsha512"))), messages.getMessage("HMAC.002"));

        // The window runs from ten to five minutes ago (600000 and 300000 ms) and is re-signed by
        // signed(), so the signature itself is valid.
        String expired = idp.response("id", "dave", "sid", Instant.now().minus(600000), Instant.now().minus(300000));
        SpFixture.assertErrorRedirect(browser.post(post, signed(saml, expired)), messages.getMessage("HMAC.003"));
        String failed = idp.response("id", "dave", "sid", Instant.now().minus(60000), Instant.now().plus(60000)).replace("status:Success", "status:Requester");
        SpFixture.assertErrorRedirect(browser.post(post, signed(saml, failed)), messages.getMessage("HMAC.003"));
    }

    @Test
    void refusedSignInShowsNotSignedInWithoutRedirectingAgain() throws Exception {
        Browser browser = new Browser();
        assertEquals(SP + "/index.jsp", action(browser.signIn(" ")));
        HttpResponse<String> page = browser.get(SP + "/index.jsp");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("You are not signed in."));
        // The pass without a redirect holds for one request only: the next visit goes to the IdP
        // again.
        assertEquals(302, browser.get(SP + "/index.jsp").statusCode());
        assertTrue(browser.get(SP + "/index.jsp?SsoReturnValue=Refused").body().contains("Sign-in failed: Refused"));
    }

    @Test
    void idpLogoutCallEndsTheSpSession() throws Exception {
        Browser browser = new Browser();
        browser.signIn("erin");
        browser.get(SP + "/dispatch/slo");
        // The page prints a missing attribute as "null", so this shows that the SP session lost
        // its user id.
        assertEquals("null", browser.page((req, res) -> req.getSession().getAttribute("RathonSSO_USER_ID")));
    }

    @Test
    void healthCheckFollowsTheIdpAndSendsToTheDownPageWhileItIsDown() throws Exception {
        Browser browser = new Browser();
        browser.signIn("frank");
        assertEquals("true", browser.get(SP + "/dispatch/alive").body());
        IdpHealthChecker checker = new IdpHealthChecker();
        idp.stop();
        try {
            checker.execute();
            assertEquals("false", browser.get(SP + "/dispatch/alive").body());
            // While the IdP is down, getAuthentication answers an empty map, even for a signed-in
            // session.
            assertEquals("{}", browser.page((req, res) -> new WebAgent().getAuthentication(req)));

            Browser stranger = new Browser();
            assertEquals(SP + "/idp-down.html", stranger.get(SP + "/index.jsp").headers().firstValue("Location").get());
            // A new session that went through the emergency login gets a 200 with false from
            // requestAuthentication, not a redirect to the down page.
            HttpResponse<String> emergency = stranger.page((req, res) -> {
                WebAgent agent = new WebAgent();
                agent.completeEmergencyLogin(req);
                return agent.requestAuthentication(req, res);
            }, "");
            assertEquals(200, emergency.statusCode());
            assertEquals("false", emergency.body());
        } finally {
            SpFixture.startIdp();
            checker.execute();
        }
        assertEquals("true", browser.get(SP + "/dispatch/alive").body());
    }
}
