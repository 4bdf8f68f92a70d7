/*
 * Holds a fixed table of message keys to text patterns and formats them with MessageFormat through
 * one lazily created instance, so callers first call getInstance and then getMessage with a key
 * and optional arguments.
 */
package com.calsalor.sso.sp.message;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class MessageBundle {
	private static final Object LOCK = new Object[0];
	private static MessageBundle instance;
	private static final Map<String, String> MESSAGES = new HashMap<String, String>();

	public static MessageBundle getInstance() {
		synchronized (MessageBundle.LOCK) {
			// The map is filled only on the first call, inside the lock, so each entry is added
			// once.
			if (MessageBundle.instance == null) {
				MessageBundle.instance = new MessageBundle();
				MESSAGES.put("ERROR.DISPATCHER.001", "ServiceProviderDispatcher 호출이 잘못 되었습니다.");
				MESSAGES.put("ERROR.DUPLOGIN.001", "다른 PC({0})에서 로그인하여 로그아웃 되었습니다.");
				MESSAGES.put("ERROR.INVALID_AUTH_RESPONSE.001", "로그인 자격이 없어 해당 서비스에 액세스할 수 없습니다. - {0}");
				MESSAGES.put("INFO.IDP_SESSION_PERSISTENCE_TIME.001", "세션에 IDP Persistence Handle Time이 설정 되지 않았습니다.");
				MESSAGES.put("SLO.ERROR.0001", "로그아웃 결과값의 ID와 요청 ID가 다릅니다.");
				MESSAGES.put("SLO.ERROR.0002", "로그아웃에 실패 했습니다.");
				MESSAGES.put("SLO.ERROR.0003", "로그아웃 중 SSO Server가 잘못된 요청을 하였습니다.");
				MESSAGES.put("HMAC.001", "필수 정보가 누락되었습니다.");
				MESSAGES.put("HMAC.002", "요청 정보가 변조되었습니다.");
				MESSAGES.put("HMAC.003", "유효하지 않은 응답입니다.");
			}
			return MessageBundle.instance;
		}
	}

	public String getMessage(String messageKey) {
		return getMessage(messageKey, (Object[]) null);
	}

	public String getMessage(String messageKey, Object... objs) {
		// Arguments fill the numbered placeholders, e.g. key ERROR.DUPLOGIN.001 with argument
		// host1 puts host1 in place of {0}.
		return MessageFormat.format(MESSAGES.get(messageKey), objs);
	}

	private MessageBundle() {
	}
}
