/*
 * Polls the identity provider's ping endpoint and records whether it answers as running. Each run
 * builds a signed JSON body from the provider name, the current millisecond timestamp and an HMAC
 * over them, then posts it. The result is compared with the previous status, which is held in a
 * static flag that the servlet reads through isAlive. A change of status is logged once, with the
 * moment the server went down kept on this instance. While an outage continues, every run logs how
 * long it has lasted.
 */
package com.calsalor.sso.sp;

import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.util.HMAC;
import com.calsalor.sso.util.HttpExecutor;
import com.calsalor.sso.util.StringUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpHealthChecker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(IdpHealthChecker.class);
    private static final DateTimeZone TIME_ZONE = DateTimeZone.forID("Asia/Seoul");
    /**
     * These are millisecond counts per unit, so the divisions in getElapsedTime split a
     * millisecond difference into days, hours, minutes and seconds.
     */
    private static final long SECONDS =       1000;
    private static final long MINUTES =     60 * SECONDS;
    private static final long  HOURS =      60 * MINUTES;
    private static final long   DAYS =      24 * HOURS;

    @Override
    public void run() {
        this.execute();
    }

    /**
     * Static and volatile so that isAlive sees the latest result from whichever thread ran
     * execute. It starts true, so the first failed check counts as a change to down.
     */
    private static volatile boolean alive = true;
    /**
     * Set only on the change to down. The recovery and still-down branches read it, so they depend
     * on this same instance having recorded that change.
     */
    private Instant downTime;

    public void execute() {

        long timestamp = Instant.now().getMillis();
        // The HMAC covers the provider name, a fixed literal and the same timestamp sent in the
        // body, signed with the agent's configured algorithm and key.
        String hmac = HMAC.generate(StringUtils.join(Env.AGENT_PROVIDER_NAME, "RathonSP", timestamp), Env.AGENT_SIG_ALGORITHM, Env.AGENT_SIG_ALG_KEY);
        final String json = StringUtils.join("{\"provider\": \"",
                                             Env.AGENT_PROVIDER_NAME,
                                             "\",",
                                             "\"timestamp\":",
                                             timestamp,
                                             ",",
                                             "\"hmac\": \"",
                                             hmac,
                                             "\"}");
        log.debug("Request: {}", json);

        String response = HttpExecutor.callPostJson(StringUtils.join(Env.IDPM_DOMAIN_CONTEXT, "/actuator/ping"), json);
        // Status is an exact substring test. A body with spaces around the colon, or a response
        // without that text, counts as down.
        boolean status = StringUtils.contains(response, "\"status\":\"Running\"");
        log.debug("Response: {}", response);
        log.debug("Result: {}", status ? "Running" : "Down");

        if(alive != status) {
            if(status) {
                log.warn(" !!!! IDP Server Status:Running !!!! [Down: {}({})] ", this.getDateTime(downTime), TIME_ZONE);
                log.warn("Time taken to recover: {}", this.getElapsedTime(timestamp, downTime));
            } else {
                this.downTime = Instant.ofEpochMilli(timestamp);
                log.warn(" !!!! IDP Server Status:Down !!!! [Down: {}({})] ", this.getDateTime(downTime), TIME_ZONE);
            }
        } else {
            if(!status) {
                log.warn("IDP Server Down: {}({}), Elapsed time: {}", this.getDateTime(downTime), TIME_ZONE, this.getElapsedTime(timestamp, downTime));
            }
        }
        alive = status;
    }

    private DateTime getDateTime(Instant instant) {
        return instant.toDateTime(TIME_ZONE);
    }

    private String getElapsedTime(long timestamp, Instant instant) {
        return this.getElapsedTime(timestamp, instant.getMillis());
    }

    /**
     * Removes whole units from largest to smallest and leaves out leading zero units. For example,
     * 90061001 ms leaves 1 day, 1 h, 1 m, 1 s and 1 ms, printed as "1d 1h 1m 1.001s".
     */
    private String getElapsedTime(long timestamp, long instant) {

        long time = timestamp - instant;
        long days = time / DAYS;

        time -= days * DAYS;
        long hours = time / HOURS;

        time -= hours * HOURS;
        long minutes = time / MINUTES;

        time -= minutes * MINUTES;
        long seconds = time / SECONDS;

        time -= seconds * SECONDS;

        if(days != 0) {
            return String.format("%dd %dh %dm %d.%03ds", days, hours, minutes, seconds, time);
        } else if(hours != 0) {
            return String.format("%dh %dm %d.%03ds", hours, minutes, seconds, time);
        } else if(minutes != 0) {
            return String.format("%dm %d.%03ds", minutes, seconds, time);
        } else {
            return String.format("%d.%03ds", seconds, time);
        }
    }

    public static boolean isAlive() {
        return alive;
    }
}
