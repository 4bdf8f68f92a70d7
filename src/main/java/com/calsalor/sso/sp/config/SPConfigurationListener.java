/*
 * Reads the service provider properties file once when the web application starts and copies its
 * values into static Env fields, which the login request and redirect code reads later. The file
 * location comes from a system property or, failing that, a context init parameter with the same
 * name. Its prefix decides whether the file is read through the class loader or from the file
 * system. Afterwards a single-threaded scheduler may be started to run IdpHealthChecker at a fixed
 * rate, and contextDestroyed shuts that scheduler down. Any failure while locating or reading the
 * file is rethrown as a RuntimeException, which makes startup fail.
 */
package com.calsalor.sso.sp.config;

import com.calsalor.sso.sp.IdpHealthChecker;
import com.calsalor.sso.sp.agent.web.InternalOption;
import com.calsalor.sso.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.EnumSet;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import lombok.extern.slf4j.Slf4j;

/**
 * SP Agent 초기 기동 시 설정 값을 지정하기 위한 Listener 클래스.
 */
@Slf4j
public class SPConfigurationListener implements ServletContextListener {

    /** 설정 값 참조용 환경변수 key */
    private static final String CONFIG_PARAM_NAME = "RTSSO_SP_CONFIG";
    /** Classpath 호출 접두어 */
    private static final String CLASS_PATH_PREFIX = "classpath:";
    /** 파일 시스템 호출 접두어 */
    private static final String FILE_PATH_PREFIX = "filepath:";
    /** Tomcat 및 JBoss/WildFly 서비스 관련 접두어 */
    private static final String CONTEXT_PREFIX = "/WEB-INF";
    /** Tomcat 및 JBoss/WildFly 서비스 관련 접두어 */
    private static final String CLASSES_PREFIX = CONTEXT_PREFIX.concat("/classes");

    /** {@link ScheduledExecutorService} 객체 */
    private ScheduledExecutorService idpHealthCheckService = null;

    /* @see ServletContextListener#contextInitialized(ServletContextEvent)*/
    public void contextInitialized(ServletContextEvent event) {
        ServletContext servletContext = event.getServletContext();

        log.info("RathonSSO SP initialize start");
        // The JVM system property wins; the servlet init parameter with the same name is read only
        // when the system property is blank.
        String fileName = System.getProperty(CONFIG_PARAM_NAME);
        if (StringUtils.isBlank(fileName)) {
            if (servletContext != null) {
                fileName = servletContext.getInitParameter(CONFIG_PARAM_NAME);
                log.debug("servletContext.getInitParameter(\"{}\") = {}", CONFIG_PARAM_NAME, fileName);
            }
        } else {
            log.debug("System.getProperty(\"{}\") = {}", CONFIG_PARAM_NAME, fileName);
        }
        // Without a path there is nothing to load, so startup fails here rather than leaving every
        // Env value unset.
        if (StringUtils.isBlank(fileName)) {
            throw new RuntimeException("SP Configuration file path null.");
        }

        // Prefixes are matched ignoring case, in the order classpath:, filepath:, /WEB-INF; any
        // other value stays Unknown and is rejected below.
        ConfigLoadType loadType = ConfigLoadType.Unknown;
        if (StringUtils.startsWithIgnoreCase(fileName, CLASS_PATH_PREFIX)) {
            fileName = StringUtils.substringAfter(fileName, CLASS_PATH_PREFIX);
            // A classpath value with more than one dot is treated as a dotted path: every dot
            // becomes a slash and the last one is turned back into a dot for the extension. So
            // classpath:config.sp.properties becomes config/sp.properties, while
            // classpath:sp.properties stays sp.properties.
            if (StringUtils.countMatches(fileName, '.') > 1) {
                fileName = Pattern.compile("\\.").matcher(fileName).replaceAll("/");
                int idx = fileName.lastIndexOf("/");
                fileName = fileName.substring(0, idx).concat(".").concat(fileName.substring(idx + 1));
            }
            loadType = ConfigLoadType.Classpath;
        } else if (StringUtils.startsWithIgnoreCase(fileName, FILE_PATH_PREFIX)) {
            fileName = StringUtils.substringAfter(fileName, FILE_PATH_PREFIX);
            loadType = ConfigLoadType.Filepath;
        } else if (StringUtils.startsWithIgnoreCase(fileName, CONTEXT_PREFIX)) {
            // The container maps a /WEB-INF path to a disk path, but getRealPath may return null.
            // In that case only paths under /WEB-INF/classes can still be loaded, by stripping the
            // prefix and using the class loader, so /WEB-INF/classes/sp.properties becomes
            // sp.properties.
            String realPath = null;
            if (servletContext != null) {
                realPath = servletContext.getRealPath(fileName);
            }
            if (realPath != null) {
                fileName = realPath;
                loadType = ConfigLoadType.ServletContext;
            } else if (StringUtils.startsWithIgnoreCase(fileName, CLASSES_PREFIX)) {
                fileName = StringUtils.substringAfter(fileName, CLASSES_PREFIX.concat("/"));
                loadType = ConfigLoadType.Classes;
            }
        }
        // A /WEB-INF path outside /WEB-INF/classes that has no real path, or a value with an
        // unrecognised prefix, leaves the type Unknown and aborts startup here.
        if (ConfigLoadType.Unknown.equals(loadType) || !EnumSet.allOf(ConfigLoadType.class).contains(loadType)) {
            log.error("Unknown file load type: {}", loadType);
            throw new RuntimeException("Unknown file load type: " + loadType);
        }
        log.info("Configuration file path: {}", fileName);
        log.info("Configuration file load type: {}", loadType);

        InputStream fileInputStream = null;
        try {
            // The Classpath and Classes types read through the thread context class loader, which
            // returns null for a missing resource. The other types open the file directly, which
            // throws if the file is absent.
            fileInputStream = EnumSet.of(ConfigLoadType.Classpath, ConfigLoadType.Classes).contains(loadType)
                    ? Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName)
                    : new FileInputStream(fileName);
            Properties properties = new Properties();
            // A null stream makes load throw NullPointerException, which the catch below wraps
            // like any other load failure.
            properties.load(fileInputStream);

            // IdP 사전 정의 URL 설정
                                                        /** IdP 정보 */
            Env.IDPM_DOMAIN_CONTEXT = properties.getProperty("IDPM_DOMAIN_CONTEXT", "");   // IdP 도메인 및 컨텍스트 경로
            Env.IDPM_DOWN_REDIRECT_PAGE = properties.getProperty("IDPM_DOWN_REDIRECT_PAGE", "");   // IdP 서버 다운 시 랜딩 페이지
                                                        /** 고정 URI */
            Env.SSO_LOGIN_URL = StringUtils.join(new String[] {Env.IDPM_DOMAIN_CONTEXT, Constants.URI.DISPATCH_LOGIN});    // SSO 로그인 위치
            Env.SSO_LOGOUT_URL = StringUtils.join(new String[] {Env.IDPM_DOMAIN_CONTEXT, Constants.URI.DISPATCH_LOGOUT});  // SSO 로그아웃 위치
                                                        /** 인증 URI */
            Env.SPO_LOGIN_PAGE_URI = StringUtils.defaultIfBlank(properties.getProperty("SPO_LOGIN_PAGE_URI"), "");           // SPO 로그인 경로
            Env.SPO_LOGIN_AFTER_PAGE = StringUtils.defaultIfBlank(properties.getProperty("SPO_LOGIN_AFTER_PAGE"), "");       // SPO 로그인 이후 페이지 경로
            Env.SPO_DUPLICATE_LOGIN_SELECT_URI = StringUtils.defaultIfBlank(properties.getProperty("SPO_DUPLICATE_SELECT_URI"), "");    // SPO 중복 선택 요구 페이지 경로
                                                        /** 콜백 URI */
            Env.SPM_SAML_RES_URI = StringUtils.defaultIfBlank(properties.getProperty("SPM_SAML_RES_URI"), Constants.URI.DISPATCH_SSO); // IdP 인증 응답 URI
            Env.SPM_LOGOUT_RES_URI = StringUtils.defaultIfBlank(properties.getProperty("SPM_LOGOUT_RES_URI"), Constants.URI.DISPATCH_SLO);    // IdP 로그아웃 응답 URI
                                                        /** HTTP HEADER Variable */
            Env.SPN_CLIENT_IP_HEADER = StringUtils.defaultIfBlank(properties.getProperty("SPN_CLIENT_IP_HEADER", "X-Forwarded-For"), "X-Forwarded-For");
            Env.SPN_CLIENT_PROTOCOL_HEADER = StringUtils.defaultIfBlank(properties.getProperty("SPN_CLIENT_PROTOCOL_HEADER", "X-Forwarded-Proto"), "X-Forwarded-Proto");

            // SAML 암호화 데이터 설정
            Env.AGENT_PROVIDER_NAME = properties.getProperty("AGENT_PROVIDER_NAME", "");
            // Unlike most keys these two have no default and stay null when the property is
            // missing.
            Env.AGENT_SIG_ALGORITHM = properties.getProperty("AGENT_SIG_ALGORITHM");
            Env.AGENT_SIG_ALG_KEY = properties.getProperty("AGENT_SIG_ALG_KEY");

            // IdP 연동 사용자 인증 사용/미사용에 대한 설정
            Env.SPM_USE_IDP_AUTHENTICATION = !StringUtils.equalsIgnoreCase(properties.getProperty("SPM_USE_IDP_AUTHENTICATION", Boolean.TRUE.toString()), Boolean.FALSE.toString());

            // Logs every non-final Env field at debug level and masks the signature key, so the
            // key never reaches the log; these are static fields, so the object passed to
            // field.get is ignored.
            if (log.isDebugEnabled()) {
                Class<Env> envClass = Env.class;
                for (Field field : envClass.getDeclaredFields()) {
                    if (!Modifier.isFinal(field.getModifiers())) {
                        // 서명 키 값은 로그에 남기지 않음
                        Object value = "AGENT_SIG_ALG_KEY".equals(field.getName()) ? "****" : field.get(envClass);
                        log.debug("[{}] is defined as [{}]", field.getName(), value);
                    }
                }
            }

            // The health check runs only when IDPM_HEALTH_CHECK_USE equals true ignoring case; any
            // other value, or none, leaves idpHealthCheckService null.
            if (StringUtils.equalsIgnoreCase(properties.getProperty("IDPM_HEALTH_CHECK_USE", Boolean.FALSE.toString()), Boolean.TRUE.toString())) {
                log.debug("[IDPM_HEALTH_CHECK_USE] is defined as [{}]", Boolean.TRUE);
                // ScheduledExecutor 기본 생성
                idpHealthCheckService = Executors.newSingleThreadScheduledExecutor();

                // An unparsable value keeps its starting value here, so a bad delay becomes -1 and
                // a bad period becomes 60 seconds.
                long initialDelay = -1L;
                long period = 60L;
                try {
                    initialDelay = Long.parseLong(properties.getProperty("IDPM_HEALTH_CHECK_DELAY", "-1"));
                } catch (NumberFormatException e) {
                    // Do not anything
                }
                try {
                    period = Long.parseLong(properties.getProperty("IDPM_HEALTH_CHECK_PERIOD", "60"));
                } catch (NumberFormatException e) {
                    // Do not anything
                }
                // The period is never below 10 seconds, and a missing or non-positive delay takes
                // the period's value: with PERIOD=5 and no DELAY, both end up as 10.
                period = Math.max(period, 10L);
                if (initialDelay <= 0L) {
                    initialDelay = period;
                }

                log.debug("[IDPM_HEALTH_CHECK_DELAY] is defined as [{}]", initialDelay);
                log.debug("[IDPM_HEALTH_CHECK_PERIOD] is defined as [{}]", period);

                IdpHealthChecker idpHealthChecker = new IdpHealthChecker();
                // execute runs once on the startup thread before scheduling; the scheduled runs
                // begin initialDelay seconds later and then repeat every period seconds.
                idpHealthChecker.execute();
                idpHealthCheckService.scheduleAtFixedRate(idpHealthChecker, initialDelay, period, TimeUnit.SECONDS);
            } else {
                log.debug("[IDPM_HEALTH_CHECK_USE] is defined as [{}]", Boolean.FALSE);
            }

            // Sp Token Save Data 설정
            boolean saveToken = false;

            // Token saving is switched on only when the value equals true ignoring case; any other
            // value leaves InternalOption unchanged rather than setting it to false.
            String tokenSaveCheck = properties.getProperty("SPM_TOKEN_SAVE");

            if(StringUtils.equalsIgnoreCase("true", tokenSaveCheck))
                saveToken = true;

            if(saveToken == true){
                InternalOption.setSaveSpToken(true);
            }


        } catch (Exception e) {
            // Checked and unchecked failures are both wrapped, so startup fails with the original
            // exception as the cause.
            throw new RuntimeException(e);
        } finally {
            // The stream is closed even when loading fails; an error while closing is only logged,
            // with the full stack trace only at debug level.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    if (log.isDebugEnabled()) {
                        log.warn("", e);
                    } else {
                        log.warn("{}", e.toString());
                    }
                }
            }
        }

        log.info("RathonSSO SP initialize finished");
    }

    /* @see ServletContextListener#contextDestroyed(ServletContextEvent) */
    public void contextDestroyed(ServletContextEvent sce) {
        // This is null when the health check was never enabled. shutdown stops further scheduled
        // runs but does not interrupt a run already in progress.
        if (idpHealthCheckService != null) {
            idpHealthCheckService.shutdown();
        }
    }
}
