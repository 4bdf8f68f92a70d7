package com.calsalor.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.sp.config.SPConfigurationListener;

import idp.IdpStandIn;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * The IdP stand-in and the SP web app (src/main/webapp and its web.xml) in an embedded Jetty, started once for
 * all tests. The app gets one more servlet, /sp/page, standing for an SP page: it runs the test's {@link Page}.
 */
public final class SpFixture {

    /**
     * The work of one /sp/page request; what it returns is printed as the body, and a null prints
     * as "null".
     */
    public interface Page {
        Object run(HttpServletRequest req, HttpServletResponse res) throws Exception;
    }

    /**
     * Not final, because startIdp replaces the instance; tests read the field anew each time.
     */
    public static IdpStandIn idp;
    public static final String SP;
    /**
     * Written on the test thread and read on a Jetty request thread.
     */
    private static volatile Page page;

    static {
        try {
            startIdp();
            Server server = new Server(0);
            WebAppContext context = new WebAppContext("src/main/webapp", "/sp");
            context.addServlet(new ServletHolder(new HttpServlet() {
                @Override
                protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                    try {
                        Object result = page.run(req, res);
                        // A Page that has already redirected or written its own answer has
                        // committed the response, so its result is not printed after it.
                        if (!res.isCommitted()) {
                            res.getWriter().print(result);
                        }
                    } catch (Exception e) {
                        // service may throw only IOException or ServletException, so other
                        // failures are wrapped.
                        throw new IOException(e);
                    }
                }
            }), "/page");
            server.setHandler(context);
            server.start();
            SP = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/sp";
        } catch (Exception e) {
            // After this, the class is unusable: any later use of it throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts the IdP stand-in, again after a test stopped it: its sessions are gone. */
    public static void startIdp() throws Exception {
        // Makes a new instance with an empty session map; it binds the fixed host and port of
        // IDPM_DOMAIN_CONTEXT, so the previous instance must be stopped first.
        idp = new IdpStandIn(IdpStandIn.settings());
        idp.start();
    }

    /** Starts the SP's listener on a bare context, with RTSSO_SP_CONFIG as its context-param (none when null). */
    public static void startListener(String config) {
        // The listener runs outside Jetty, init and then destroy, and the tests read the Env it
        // loaded after this returns.
        ServletContextHandler context = new ServletContextHandler();
        if (config != null) {
            context.setInitParameter("RTSSO_SP_CONFIG", config);
        }
        SPConfigurationListener listener = new SPConfigurationListener();
        listener.contextInitialized(new ServletContextEvent(context.getServletContext()));
        listener.contextDestroyed(null);
    }

    /** The dispatcher's error redirect: the IdP's logout, back to the SP login page with this message. */
    public static void assertErrorRedirect(HttpResponse<String> response, String message) throws Exception {
        assertEquals(302, response.statusCode());
        // The first decoding yields the logout URL with its RelayState; the message sits encoded a
        // second time inside SsoReturnValue, so it is decoded again before the suffix check.
        String relayState = URLDecoder.decode(response.headers().firstValue("Location").get(), "UTF-8");
        assertTrue(relayState.startsWith(Env.SSO_LOGOUT_URL + "?RelayState=" + SP + "/index.jsp?SsoReturnValue="), relayState);
        assertTrue(URLDecoder.decode(relayState, "UTF-8").endsWith(message), relayState);
    }

    /** A browser: keeps its cookies, follows no redirect. */
    public static final class Browser {
        /**
         * A null store gives the manager's in-memory store; the field is public so a test can
         * delete cookies from it.
         */
        public final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        /**
         * HttpClient follows no redirects by default, so each 302 and its Location reach the test.
         */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

        public HttpResponse<String> get(String url) throws Exception {
            return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        }

        /** Posts the form, with these headers (name, value, ...). */
        public HttpResponse<String> post(String url, Map<String, String> form, String... headers) throws Exception {
            // URLEncoder writes a space as + and throws on a null value, so callers drop fields
            // instead of passing null.
            String body = form.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded");
            for (int i = 0; i < headers.length; i += 2) {
                request.header(headers[i], headers[i + 1]);
            }
            return client.send(request.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        }

        public String cookie(String name) {
            // Throws NoSuchElementException when the browser holds no cookie of that name.
            return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).findFirst().get().getValue();
        }

        /** Posts the page's first form, with the extra fields, to its action. */
        public HttpResponse<String> submit(String html, Map<String, String> extra) throws Exception {
            Map<String, String> form = fields(html);
            form.putAll(extra);
            // Extra fields override inputs of the same name, and the action is used as given, so
            // it must be an absolute URL.
            return post(Jsoup.parse(html).selectFirst("form").attr("action"), form);
        }

        /** Runs the page on the SP, in this browser's session, and answers what it printed. */
        public HttpResponse<String> page(Page action, String query) throws Exception {
            // Stored before the GET, so the servlet finds this Page when the request arrives.
            page = action;
            return get(SP + "/page?" + query);
        }

        public String page(Page action) throws Exception {
            return page(action, "").body();
        }

        /** Sign-in from POST /dispatch/authentication through the stand-in's form: the SAMLResponse form fields. */
        public Map<String, String> samlForm(String userId, String relayState) throws Exception {
            // A POST with a RelayState answers the IdP URL as the body, not as a redirect.
            String idpUrl = post(SP + "/dispatch/authentication", Map.of("RelayState", relayState)).body();
            return fields(submit(get(idpUrl).body(), Map.of("userId", userId)).body());
        }

        /** Signs the user in; answers the dispatcher's page that leads on to the relay state. */
        public String signIn(String userId, String relayState) throws Exception {
            return post(SP + "/dispatch/sso", samlForm(userId, relayState)).body();
        }

        public String signIn(String userId) throws Exception {
            return signIn(userId, SP + "/index.jsp");
        }
    }

    /** The named fields of the page's first form. */
    public static Map<String, String> fields(String html) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Takes the named inputs of every form on the page in document order; a repeated name
        // keeps its last value.
        for (Element input : Jsoup.parse(html).select("form input[name]")) {
            fields.put(input.attr("name"), input.val());
        }
        return fields;
    }

    private SpFixture() {
    }
}
