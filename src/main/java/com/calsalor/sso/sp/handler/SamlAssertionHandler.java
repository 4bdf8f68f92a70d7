/*
 * Decodes a Base64 URL-safe SAMLResponse when the object is built. processRequest then parses it
 * as XML and extracts the status code, user ID, validity window, InResponseTo value and decoded
 * attributes. The extracted values are stored in fields for the getters, so the getters show only
 * what the latest processRequest call found. The overload that takes a request copies the
 * attribute map into the HTTP session and adds an update flag and a timestamp. If an element such
 * as NameID or Conditions is missing, its get(0) lookup throws and the exception reaches the
 * caller.
 */
package com.calsalor.sso.sp.handler;

import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.StringUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.Instant;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * SP에서 SAMLResponse를 파싱하기 위해 사용되는 Handler 클래스.
 *
 */
@Slf4j
public class SamlAssertionHandler {

    /** 전달받은 SAMLResponse 값 */
    private String samlResponse;

    /** SAMLResponse 로부터 추출한 사용자 ID */
    private String nameId;

    /** SAMLResponse 로부터 추출한 유효시작 시간 */
    private String notBefore;
    /** SAMLResponse 로부터 추출한 유효종료 시간 */
    private String notOnOrAfter;

    /** SAMLResponse 로부터 추출한 상태 코드 */
    private String statusCode;

    /** SAMLResponse 로부터 추출한 요청한 SAMLRequest 고유 번호 */
    private String uniqueId;


    // -----------------------------------------------------------------------------------------------------------------
    // Constructor(s)
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * 기본 생성 클래스.
     *
     * @param samlResponse 인증 응답 값
     */
    public SamlAssertionHandler(@NonNull String samlResponse) {
        this.samlResponse = AgentUtils.decodeBase64UrlSafe(samlResponse);
        log.debug("Decode SamlResponse: [{}]", this.samlResponse);
    }

    /**
     * 전달받은 SAMLResponse 에서 필요값을 추출하는 메서드.
     *
     * @return 추출한 Attribute Map
     */
    public Map<String, String> processRequest() {
        // The jsoup XML parser keeps prefixed tag names, so elements are looked up by their full
        // names such as samlp:StatusCode.
        Document document = Jsoup.parse(samlResponse, "", Parser.xmlParser());

        Elements statusCodes = document.getElementsByTag("samlp:StatusCode");
        // Only the first StatusCode decides success. On failure with exactly two StatusCode
        // elements, the second one supplies the detailed code and the validity attributes. null is
        // returned so that callers know no attributes were produced.
        statusCode = statusCodes.get(0).val();
        if (!StringUtils.equals(statusCode, Constants.SAML.REQUEST_SUCCEEDED)) {
            // 인증 실패 시
            if (statusCodes.size() == 2) {
                statusCode = statusCodes.get(1).val();
                notBefore = statusCodes.get(1).attr("NotBefore");
                notOnOrAfter = statusCodes.get(1).attr("NotOnOrAfter");
            }
            log.debug("SamlResponse StatusCode: [{}]", statusCode);
            return null;
        }
        log.debug("SamlResponse StatusCode: [{}]", statusCode);

        // User ID 가져오기
        Elements nameIdElements = document.getElementsByTag("saml:NameID");
        // The NameID text is cut at its first space, so a value of alice extra yields alice.
        nameId = nameIdElements.get(0).text();
        nameId = StringUtils.substringBefore(nameId, " ");
        log.debug("SamlResponse Getting User ID: [{}]", nameId);

        // 유효시작 및 종료 시간 가져오기
        Element condition = document.getElementsByTag("saml:Conditions").get(0);
        // The times are kept as raw attribute strings; nothing here parses them or checks them
        // against the clock.
        notBefore = condition.attr("NotBefore");
        notOnOrAfter = condition.attr("NotOnOrAfter");

        // UniqueId 가져오기
        Element subjectConfirmationData = document.getElementsByTag("saml:SubjectConfirmationData").get(0);
        // jsoup's attr returns an empty string when InResponseTo is absent, so getUniqueId then
        // returns an empty string rather than null.
        uniqueId = subjectConfirmationData.attr("InResponseTo");

        // SSO Session Create
        Elements elements = document.getElementsByTag("saml:Attribute");
        Iterator<Element> iterator = elements.iterator();
        log.info("Create User[{}] Session Count: [{}]", nameId, elements.size());
        // Each attribute maps its Name to the Base64-decoded text of its first child, and a later
        // attribute with the same Name overwrites an earlier one. Hashtable rejects null keys and
        // values. Such a failure, a decoding error or a missing child is logged, and only that
        // attribute is skipped.
        Map<String, String> attributeMap = new Hashtable<String, String>();
        if (!log.isDebugEnabled()) {
            while (iterator.hasNext()) {
                try {
                    Element e = iterator.next();
                    attributeMap.put(e.attr("Name"), AgentUtils.decodeBase64String(e.child(0).text()));
                } catch (Exception e) {
                    log.error("Create Session Exception: {}", e.getMessage());
                }
            }
        } else {
            // Same loop as above, but it also logs each decoded value, so attribute contents reach
            // the log only at debug level.
            while (iterator.hasNext()) {
                try {
                    Element e = iterator.next();
                    String name = e.attr("Name");
                    String value = AgentUtils.decodeBase64String(e.child(0).text());
                    attributeMap.put(name,  value);
                    log.debug("Create Session[{}], value[{}]", name, value);
                } catch (Exception e) {
                    log.error("Create Session Exception: {}", e.getMessage());
                }
            }
        }
        return attributeMap;
    }

    /**
     * SAMLResponse를 파싱해온 정보를 Session에 저장하는 메서드.
     *
     * @param request HttpServletRequest Object
     */
    public void processRequest(HttpServletRequest request) {
        // A failed status returns null, so this method writes nothing and never calls getSession.
        // An empty map still sets the update flag and the persistence timestamp in epoch
        // milliseconds.
        Map<String, String> attributeMap = processRequest();
        if (attributeMap != null) {
            for (String key : attributeMap.keySet()) {
                request.getSession().setAttribute(key, attributeMap.get(key));
            }

            request.getSession().setAttribute(Constants.IDP_SESSION_UPDATE, true);
            request.getSession().setAttribute(Constants.IDP_SESSION_PERSISTENCE_KEY, Instant.now().getMillis());
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    // Getter(s)
    // -----------------------------------------------------------------------------------------------------------------
    /** 전달받은 SAMLResponse 값 Get 메서드 */
    public String getSamlResponse() { return samlResponse; }
    /** SAMLResponse 로부터 추출한 사용자 ID Get 메서드 */
    public String getNameId() { return nameId; }
    /** SAMLResponse 로부터 추출한 유효시작 시간 Get 메서드 */
    public String getNotBefore() { return notBefore; }
    /** SAMLResponse 로부터 추출한 유효종료 시간 Get 메서드 */
    public String getNotOnOrAfter() { return notOnOrAfter; }
    /** SAMLResponse 로부터 추출한 상태 코드 Get 메서드 */
    public String getStatusCode() { return statusCode; }
    /** SAMLResponse 로부터 추출한 요청한 SAMLRequest 고유 번호 Get 메서드 */
    public String getUniqueId() { return uniqueId; }

}
