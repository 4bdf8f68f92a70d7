/*
 * IdP stand-in. The identity provider is a sign-in server that cannot be had here: this small HTTP server
 * takes its place on this machine for the SP agent's tests and tries. It answers the calls that the agent
 * makes, signs and checks them with the HMAC settings of the SP's settings file, and keeps its IdP sessions
 * (id -> user) in memory. It asks for a user id only (no password), keeps no sign-in cookie of its own and
 * calls no SP back.
 */
package idp;

import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.HMAC;
import com.calsalor.sso.util.StringUtils;
import com.calsalor.sso.util.security.RTPacketCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.joda.time.Instant;

public class IdpStandIn {

    private static final long VALIDITY_MILLIS = 5 * 60 * 1000;

    private final URI context;
    private final String algorithm;
    private final String key;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private HttpServer server;

    public IdpStandIn(Properties settings) {
        this.context = URI.create(settings.getProperty("IDPM_DOMAIN_CONTEXT"));
        this.algorithm = settings.getProperty("AGENT_SIG_ALGORITHM");
        this.key = settings.getProperty("AGENT_SIG_ALG_KEY");
    }

    /** The SP's settings file, read from the class path. */
    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = IdpStandIn.class.getClassLoader().getResourceAsStream("sp-agent.properties")) {
            settings.load(in);
        }
        return settings;
    }

    public static void main(String[] args) throws IOException {
        IdpStandIn idp = new IdpStandIn(settings());
        idp.start();
        System.out.println("IdP stand-in listening at " + idp.context);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(context.getHost(), context.getPort()), 0);
        server.createContext(context.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** True while the IdP session with this id belongs to this user. */
    public boolean isLive(String sessionId, String userId) {
        return sessionId != null && userId != null && userId.equals(sessions.get(sessionId));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(context.getPath().length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(body));
            switch (exchange.getRequestMethod() + " " + path) {
                case "POST /actuator/ping":
                    ping(exchange, json(body));
                    break;
                case "GET /dispatch":
                    signInForm(exchange, params);
                    break;
                case "POST /dispatch/login":
                    signIn(exchange, params);
                    break;
                case "POST /dispatch":
                    authentication(exchange, json(body));
                    break;
                case "GET /dispatch/logout":
                    if (StringUtils.isNotBlank(params.get("RelayState"))) {
                        exchange.getResponseHeaders().set("Location", params.get("RelayState"));
                        send(exchange, 302, "text/plain", "");
                    } else {
                        send(exchange, 200, "text/html", page("Signed out", "<p>You are signed out.</p>"));
                    }
                    break;
                case "POST /dispatch/logout":
                    String sessionId = params.get("IDP_SESSION_ID");
                    boolean ended = isLive(sessionId, params.get("RathonSSO_USER_ID")) && sessions.remove(sessionId) != null;
                    send(exchange, 200, "text/plain", String.valueOf(ended));
                    break;
                case "POST /dispatch/session":
                    send(exchange, 200, "text/plain", String.valueOf(isLive(params.get("IDP_SESSION_ID"), params.get("RathonSSO_USER_ID"))));
                    break;
                case "POST /api/authn/key":
                    send(exchange, 200, "text/plain", String.valueOf(verifyKey(params.get("key"))));
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Health check: the hmac of provider + "RathonSP" + timestamp. */
    private void ping(HttpExchange exchange, Map<String, String> request) throws IOException {
        String hmac = HMAC.generate(request.get("provider") + "RathonSP" + request.get("timestamp"), algorithm, key);
        if (HMAC.compare(hmac, request.get("hmac"))) {
            send(exchange, 200, "application/json", "{\"status\":\"Running\"}");
        } else {
            send(exchange, 401, "application/json", "{\"status\":\"Denied\"}");
        }
    }

    /** The SP's SAMLRequest, signed as SamlRequestHandler signs it: shows the sign-in form. */
    private void signInForm(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!signedRequest(params)) {
            send(exchange, 400, "text/plain", "Bad SAMLRequest signature");
            return;
        }
        StringBuilder inputs = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            inputs.append(hidden(param.getKey(), param.getValue()));
        }
        send(exchange, 200, "text/html", page("Sign in", "<form method=\"post\" action=\"" + context + "/dispatch/login\">"
                + inputs + "<label>User id <input name=\"userId\"/></label> <button type=\"submit\">Sign in</button></form>"));
    }

    /** Signs the user in (a blank user id is refused) and posts the SAMLResponse to the SP. */
    private void signIn(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!signedRequest(params)) {
            send(exchange, 400, "text/plain", "Bad SAMLRequest signature");
            return;
        }
        String request = inflate(params.get("SAMLRequest"));
        String requestId = attribute(request, "ID");
        String userId = params.get("userId");
        String xml;
        if (StringUtils.isBlank(userId)) {
            xml = failedResponse(requestId);
        } else {
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionId, userId.trim());
            xml = response(requestId, userId.trim(), sessionId, Instant.now().minus(VALIDITY_MILLIS), Instant.now().plus(VALIDITY_MILLIS));
        }
        String samlResponse = AgentUtils.encodeBase64UrlSafe(xml);
        String relayState = params.get("RelayState");
        send(exchange, 200, "text/html", page("Signing in",
                "<script>window.onload=function(){document.forms[0].submit();}</script>"
                + "<form method=\"post\" action=\"" + escape(attribute(request, "AssertionConsumerServiceURL")) + "\">"
                + hidden("SAMLResponse", samlResponse) + hidden("RelayState", relayState)
                + hidden("SigAlg", AgentUtils.encodeBase64UrlSafe(algorithm)) + hidden("Signature", sign(samlResponse, relayState))
                + "</form>"));
    }

    /** IdpApiRequester: the attributes of a live IdP session, as a signed SAMLResponse. */
    private void authentication(HttpExchange exchange, Map<String, String> request) throws IOException {
        String signature = sign(request.get("userId"), request.get("providerName"), request.get("issuer"), request.get("clientIP"),
                request.get("idpSessionId"), request.get("spSessionId"), request.get("dateTime"));
        String xml = HMAC.compare(signature, request.get("signature")) && isLive(request.get("idpSessionId"), request.get("userId"))
                ? response(request.get("spSessionId"), request.get("userId"), request.get("idpSessionId"),
                        Instant.now().minus(VALIDITY_MILLIS), Instant.now().plus(VALIDITY_MILLIS))
                : failedResponse(request.get("spSessionId"));
        String samlResponse = AgentUtils.encodeBase64UrlSafe(xml);
        send(exchange, 200, "application/json", "{\"SigAlg\":\"" + AgentUtils.encodeBase64UrlSafe(algorithm)
                + "\",\"SAMLResponse\":\"" + samlResponse + "\",\"Signature\":\"" + sign(samlResponse) + "\"}");
    }

    /** WebAgent.verifyAPIKey: the key is the RTPacketCipher text of "idpSessionId-userId". */
    private boolean verifyKey(String apiKey) {
        try {
            String plain = new RTPacketCipher().getDecryption(apiKey);
            int dash = plain.indexOf('-');
            return dash > 0 && isLive(plain.substring(0, dash), plain.substring(dash + 1));
        } catch (Exception e) {
            return false;
        }
    }

    /** A signed-in user's SAMLResponse, of the shape SamlAssertionHandler reads. */
    public String response(String inResponseTo, String userId, String sessionId, Instant notBefore, Instant notOnOrAfter) {
        return "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " InResponseTo=\"" + escape(inResponseTo) + "\" Version=\"2.0\">"
                + "<samlp:Status><samlp:StatusCode Value=\"" + Constants.SAML.REQUEST_SUCCEEDED + "\"/></samlp:Status>"
                + "<saml:Assertion><saml:Issuer>" + escape(context.toString()) + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + escape(userId) + "</saml:NameID><saml:SubjectConfirmation>"
                + "<saml:SubjectConfirmationData InResponseTo=\"" + escape(inResponseTo) + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + notBefore + "\" NotOnOrAfter=\"" + notOnOrAfter + "\"/>"
                + "<saml:AttributeStatement>" + samlAttribute("IDP_SESSION_ID", sessionId)
                + samlAttribute("IDP_SESSION_TOKEN", sign(sessionId)) + "</saml:AttributeStatement>"
                + "</saml:Assertion></samlp:Response>";
    }

    /** A refusal: AuthnFailed in the second StatusCode, which carries the validity times. */
    private String failedResponse(String inResponseTo) {
        return "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" InResponseTo=\"" + escape(inResponseTo) + "\" Version=\"2.0\">"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Responder\">"
                + "<samlp:StatusCode Value=\"" + Constants.SAML.AUTHN_FAILED + "\" NotBefore=\"" + Instant.now().minus(VALIDITY_MILLIS)
                + "\" NotOnOrAfter=\"" + Instant.now().plus(VALIDITY_MILLIS) + "\"/></samlp:StatusCode></samlp:Status></samlp:Response>";
    }

    private static String samlAttribute(String name, String value) {
        return "<saml:Attribute Name=\"" + name + "\"><saml:AttributeValue>" + AgentUtils.encodeBase64String(value)
                + "</saml:AttributeValue></saml:Attribute>";
    }

    /** SigAlg and Signature of a SAMLRequest redirect, as SamlRequestHandler makes them. */
    private boolean signedRequest(Map<String, String> params) {
        return StringUtils.equalsIgnoreCase(algorithm, AgentUtils.decodeBase64UrlSafe(StringUtils.defaultString(params.get("SigAlg"))))
                && HMAC.compare(sign(params.get("SAMLRequest"), params.get("SAMLEncoding"), params.get("RelayState"),
                        params.get("LoginUrl"), params.get("LogoutUrl")), params.get("Signature"));
    }

    /** The HMAC of the joined values, URL-decoded as the agent's HMAC.generateBeforeUrlDecode does. */
    public String sign(String... values) {
        return HMAC.generate(HMAC.urlDecode(StringUtils.join(values)), algorithm, key);
    }

    private static String inflate(String samlRequest) throws IOException {
        byte[] deflated = Base64.getUrlDecoder().decode(samlRequest);
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String attribute(String xml, String name) {
        Matcher matcher = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(encoded) && !encoded.trim().startsWith("{")) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** A flat JSON object: its members' names and values as strings, with their escaped characters read. */
    private static Map<String, String> json(String body) {
        Map<String, String> members = new LinkedHashMap<>();
        Matcher matcher = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(body);
        while (matcher.find()) {
            members.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2).replaceAll("\\\\(.)", "$1") : matcher.group(3));
        }
        return members;
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>IdP stand-in: " + title + "</title></head><body>"
                + body + "</body></html>";
    }

    private static String escape(String value) {
        return StringUtils.defaultString(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
