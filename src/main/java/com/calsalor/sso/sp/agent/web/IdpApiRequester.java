/*
 * Asks the IdP over a back channel for a user's current authentication and returns its SAML
 * attributes. getAuthentication builds a request map, signs seven fields with HMAC, posts it as
 * JSON to the IdP dispatch endpoint, and parses the reply into a three-field map. The algorithm
 * and the HMAC of the returned SAML response are checked. The response is then parsed through
 * AuthenticationResponser and its validity window checked. Every failure ends in null, never an
 * exception. The two private converters are small hand-written JSON writers and readers sized to
 * exactly these messages.
 */
package com.calsalor.sso.sp.agent.web;

import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.sp.handler.SamlAssertionHandler;
import com.calsalor.sso.sp.message.MessageBundle;
import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.HMAC;
import com.calsalor.sso.util.HttpExecutor;
import com.calsalor.sso.util.StringUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpApiRequester {
    private static final Logger log = LoggerFactory.getLogger(IdpApiRequester.class);
    private static final String PROVIDER_NAME = "providerName";
    private static final String PROVIDER_INDEX = "providerIndex";
    private static final String ISSUER = "issuer";
    private static final String CLIENT_IP = "clientIP";
    private static final String IDP_SESSION_ID = "idpSessionId";
    private static final String SP_SESSION_ID = "spSessionId";
    private static final String SIG_ALG = "sigAlg";
    private static final String SIGNATURE = "signature";
    private static final String DATE_TIME = "dateTime";
    private static final String USER_ID = "userId";

    public Map<String, String> getAuthentication(HttpServletRequest req, String userId, String idpSessionId, String uniqueId) {
        // All three identifiers are required; if any is blank the method only warns and returns
        // null.
        if (!StringUtils.isBlank(userId) && !StringUtils.isBlank(idpSessionId) && !StringUtils.isBlank(uniqueId)) {
            // step 1: build API request message
            Map<String, String> sendData = new Hashtable<>();
            sendData.put(USER_ID, userId);
            sendData.put(PROVIDER_NAME, Env.AGENT_PROVIDER_NAME);
            sendData.put(PROVIDER_INDEX, "0");
            sendData.put(ISSUER, AgentUtils.getIssuerName(req));
            sendData.put(CLIENT_IP, AgentUtils.getClientIP(req));
            sendData.put(IDP_SESSION_ID, idpSessionId);
            sendData.put(SP_SESSION_ID, uniqueId);
            sendData.put(SIG_ALG, HMAC.getAlgorithm());
            sendData.put(DATE_TIME, AgentUtils.getDateTime());
            // The signed string is these seven values joined in this order with no separator;
            // providerIndex and sigAlg are sent but not signed.
            sendData.put(SIGNATURE, HMAC.generateBeforeUrlDecode(StringUtils.join(new String[]{sendData.get(USER_ID),
                    sendData.get(PROVIDER_NAME), sendData.get(ISSUER), sendData.get(CLIENT_IP),
                    sendData.get(IDP_SESSION_ID), sendData.get(SP_SESSION_ID), sendData.get(DATE_TIME)})));
            // Hashtable iteration order is unspecified, so the key order in the JSON body can vary
            // between calls.
            String requestData = convertMapToJson(sendData);
            log.debug("Request Body: {}", requestData);

            // step 2: send API request
            String responseData = HttpExecutor.callPostJson(StringUtils.join(new String[]{Env.IDPM_DOMAIN_CONTEXT, Constants.URI.DISPATCH}), requestData);
            log.debug("Response Body: {}", responseData);
            // A blank reply is treated as a failed HTTP call.
            if (StringUtils.isBlank(responseData)) {
                log.warn("Http(s) request execute Exception");
                return null;
            }

            // step 3: check HMAC
            boolean sigResult = true;
            Map<String, String> recvData = convertJsonToMap(responseData);
            // HMAC 알고리즘 체크
            if (HMAC.compareAlgorithm(recvData.get(Constants.Param.SIG_ALG))) {
                // Signature 체크
                String hmac = HMAC.generateBeforeUrlDecode(recvData.get(Constants.Param.SAML_RESPONSE));
                if (log.isDebugEnabled()) {
                    log.debug("HMAC: {}", hmac);
                }
                if (!HMAC.compare(hmac, recvData.get(Constants.Param.SIGNATURE))) {
                    log.info("Server({}) & Agent({}) Not matched HMAC Data!!", recvData.get(Constants.Param.SIGNATURE), hmac);
                    sigResult = false;
                }
            } else {
                log.info("Server({}) & Agent({}) Not matched Signing Algorithm!!", recvData.get(Constants.Param.SIG_ALG), HMAC.getAlgorithm());
                sigResult = false;
            }
            if (!sigResult) {
                log.error(MessageBundle.getInstance().getMessage("HMAC.002"));
                return null;
            }

            // step 4: convert response data to Attribute Map
            SamlAssertionHandler assertionHandler = new SamlAssertionHandler(recvData.get(Constants.Param.SAML_RESPONSE));
            AuthenticationResponser authenticationResponser = new AuthenticationResponser(assertionHandler);
            Map<String, String> attributeMap = null;

            try {
                attributeMap = authenticationResponser.authenticated();

                try {
                    long now = Instant.now().getMillis();
                    // Accepted when NotBefore is at or before now and NotOnOrAfter at or after
                    // now. With NotBefore 1000 and NotOnOrAfter 2000, now 2000 passes and 2001
                    // fails. A missing or unparseable time also fails.
                    if (Instant.parse(assertionHandler.getNotBefore()).getMillis() > now
                            || Instant.parse(assertionHandler.getNotOnOrAfter()).getMillis() < now) {
                        throw new ServletException();
                    }
                } catch (Exception e) {
                    throw new ServletException(MessageBundle.getInstance().getMessage("HMAC.003"));
                }
            } catch (Exception e) {
                log.error("", e);
                return null;
            }
            log.debug("Create attributeMap={}", attributeMap);

            return attributeMap;

        } else {
            log.warn("{}, {}, {} is NULL or Blank", Constants.RTSSO_USER_ID,
                    Constants.IDP_SESSION_KEY, Constants.RTSSO_UNIQUE_ID);
            return null;
        }
    }

    // Map -> Json
    private String convertMapToJson(Map<String, String> data) {
        // Keys are written as they are and only values go through escapeJson; an empty map yields
        // "{}".
        log.debug("Map Data: {}", data);
        StringBuffer jsonString = new StringBuffer("{");
        Iterator<Map.Entry<String, String>> iter = data.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            jsonString.append("\"").append(entry.getKey()).append("\":\"")
                    .append(AgentUtils.escapeJson(entry.getValue())).append('"');
            if (iter.hasNext()) {
                jsonString.append(",");
            }
        }

        jsonString.append("}");
        log.debug("Convert Data: {}", jsonString);
        return jsonString.toString();
    }

    /**
     * Always returns a map, empty when the input is blank, not braced or not three fields, so
     * callers see null lookups rather than a null map.
     */
    private Map<String, String> convertJsonToMap(String data) {
        log.debug("Json Data: {}", data);
        Map<String, String> resultMap = new Hashtable<>();
        if (StringUtils.isBlank(data)) {
            log.warn("Json Data is NULL or Blank");
            return resultMap;
        } else {
            data = data.trim();
            if (data.startsWith("{") && data.endsWith("}")) {
                // All braces and quotes are removed before splitting, so {"a":"1","b":"2","c":"3"}
                // becomes a=1,b=2,c=3 and then three pairs.
                data = data.replace("{", "").replaceAll("\"", "").replace("}", "");
                String[] datas = data.split(",");
                if (datas.length != 3) {
                    log.warn("Response Data is Fail");
                    return resultMap;
                } else {
                    for (int i = 0; i < datas.length; ++i) {
                        String[] entry = datas[i].split(":");
                        // Each field is split on ":" and only the first two pieces are kept as key
                        // and value.
                        resultMap.put(entry[0], entry[1]);
                    }

                    log.debug("Convert Data: {}", resultMap);
                    return resultMap;
                }
            } else {
                log.warn("Invalid Json Data Format");
                return resultMap;
            }
        }
    }
}
