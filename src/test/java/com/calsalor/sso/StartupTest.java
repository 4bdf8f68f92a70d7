/*
 * Checks start-up and the fixed endpoints: where the configuration listener finds its settings,
 * the /dispatch/info answer and its origin check, an unknown dispatch path, and the charset
 * filter.
 */
package com.calsalor.sso;

import static com.calsalor.sso.SpFixture.SP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsalor.sso.SpFixture.Browser;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.sp.message.MessageBundle;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

    @Test
    void listenerReadsTheSettingsFileNamedBySystemPropertyThenContextParam(@TempDir Path dir) throws Exception {
        // With no context-param and no system property, the listener stops with this message.
        RuntimeException none = assertThrows(RuntimeException.class, () -> SpFixture.startListener(null));
        assertEquals("SP Configuration file path null.", none.getMessage());

        Path file = Files.writeString(dir.resolve("other.properties"), "IDPM_DOMAIN_CONTEXT=http://localhost:9080/other\nAGENT_PROVIDER_NAME=other-sp\n");
        // The system property wins over the context-param passed below. The file sets only two
        // keys: SSO_LOGIN_URL is built as .../other plus /dispatch/login, while SPM_SAML_RES_URI
        // keeps /dispatch/sso.
        System.setProperty("RTSSO_SP_CONFIG", "filepath:" + file);
        try {
            SpFixture.startListener("classpath:sp-agent.properties");
            assertEquals("other-sp", Env.AGENT_PROVIDER_NAME);
            assertEquals("http://localhost:9080/other/dispatch/login", Env.SSO_LOGIN_URL);
            assertEquals("/dispatch/sso", Env.SPM_SAML_RES_URI);
        } finally {
            // Env is shared with the running web app, so the app's own file is loaded again for
            // the other tests.
            System.clearProperty("RTSSO_SP_CONFIG");
            SpFixture.startListener("/WEB-INF/classes/sp-agent.properties");
        }
        assertEquals("sample-sp", Env.AGENT_PROVIDER_NAME);
        assertEquals("http://localhost:9080/idp/dispatch/login", Env.SSO_LOGIN_URL);
    }

    @Test
    void infoAnswersTheSettingsToPostOnlyAndToTheIdpOrigin() throws Exception {
        Browser browser = new Browser();
        // This Origin matches the IdP's origin, so it is echoed in Access-Control-Allow-Origin;
        // another port gets no such header.
        HttpResponse<String> info = browser.post(SP + "/dispatch/info", Map.of(), "Origin", "http://localhost:9080");
        assertEquals("{\"IDPM_DOMAIN_CONTEXT\":\"http://localhost:9080/idp\",\"SPO_LOGIN_PAGE_URI\":\"" + SP
                + "/index.jsp\",\"AGENT_PROVIDER_NAME\":\"sample-sp\"}", info.body());
        assertEquals("http://localhost:9080", info.headers().firstValue("Access-Control-Allow-Origin").get());
        assertTrue(browser.post(SP + "/dispatch/info", Map.of(), "Origin", "http://localhost:8081").headers().firstValue("Access-Control-Allow-Origin").isEmpty());
        HttpResponse<String> get = browser.get(SP + "/dispatch/info");
        assertEquals(405, get.statusCode());
        assertEquals("Not Allowed Method", get.body());
    }

    @Test
    void unknownDispatchPathEndsTheSessionWithTheDispatcherError() throws Exception {
        Browser browser = new Browser();
        browser.signIn("olga");
        // The error redirect also ends the SP session: authentication then answers an IdP URL
        // rather than a token.
        SpFixture.assertErrorRedirect(browser.get(SP + "/dispatch/nothing"), MessageBundle.getInstance().getMessage("ERROR.DISPATCHER.001"));
        assertTrue(browser.post(SP + "/dispatch/authentication", Map.of()).body().startsWith(Env.IDPM_DOMAIN_CONTEXT + "/dispatch?"));
    }

    @Test
    void charsetFilterSetsTheRequestAndForcedResponseEncoding() throws Exception {
        HttpResponse<String> page = new Browser().page((req, res) -> req.getCharacterEncoding() + " " + res.getCharacterEncoding(), "");
        // Compared without case, since the charset name may be reported in lower case.
        assertTrue("UTF-8 UTF-8".equalsIgnoreCase(page.body()), page.body());
    }
}
