/*
 * Reports a user's identity-provider session to a remote dispatch endpoint and records the outcome
 * on the HTTP session. An instance is built through its Lombok builder with a required
 * HttpSession. It can run on a thread, where run discards the boolean, or be called directly
 * through execute. execute reads three session attributes, posts them as a form and stores a
 * success flag back into the same session.
 */
package com.calsalor.sso.sp.session;

import com.calsalor.sso.sp.config.Constants;
import com.calsalor.sso.sp.config.Env;
import com.calsalor.sso.util.HttpExecutor;
import com.calsalor.sso.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import lombok.Builder;
import lombok.NonNull;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
public class SessionPersistenceOperator implements Runnable{

	private static final Logger log = LoggerFactory.getLogger(SessionPersistenceOperator.class);

	/**
	 * Lombok puts a null check for this field into the generated constructor, so building without
	 * a session throws NullPointerException.
	 */
	@NonNull
	private HttpSession session;

	/**
	 * Run.
	 */
	@Override
	public void run() {
		this.execute();
	}

	/**
	 * Function Name : execute
	 *
	 * @return boolean
	 */
	public boolean execute() {

		try {

			String idpSessionId = (String) session.getAttribute(Constants.IDP_SESSION_KEY);
			String uniqueId = (String) session.getAttribute(Constants.RTSSO_UNIQUE_ID);
			String userId = (String) session.getAttribute(Constants.RTSSO_USER_ID);

			// All three attributes must be non-blank; otherwise nothing is sent and the update
			// flag is left as it was.
			if(StringUtils.isAnyBlank(idpSessionId, uniqueId, userId)) {
				log.warn("Attribute required for session update does not exist.");
				return false;
			}

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			parameters.add(new BasicNameValuePair(Constants.IDP_SESSION_KEY, idpSessionId));
			parameters.add(new BasicNameValuePair(Constants.RTSSO_UNIQUE_ID, uniqueId));
			parameters.add(new BasicNameValuePair(Constants.RTSSO_USER_ID, userId));

			String result = HttpExecutor.callPostForm(
				StringUtils.join(Env.IDPM_DOMAIN_CONTEXT, Constants.URI.DISPATCH_SESSION), parameters);

			// callPostForm gives null or an empty string on failure, and neither equals "true", so
			// any failed call takes the false branch.
			if(StringUtils.equalsIgnoreCase(result, "true")) {
				session.setAttribute(Constants.IDP_SESSION_UPDATE, true);
				log.info("User [{}] IDP session update success. [{}/{}]", userId, idpSessionId, uniqueId);
				return true;
			} else {
				session.setAttribute(Constants.IDP_SESSION_UPDATE, false);
				log.warn("User [{}] IDP session update failed. [{}/{}]", userId, idpSessionId, uniqueId);
			}

		} catch(Exception e) {
			// Any exception, such as a ClassCastException from an attribute that is not a String,
			// is only logged; the method returns false and the flag is not set.
			log.error("", e);
		}

		return false;
	}

}
