package alrelix.sso.saml.util;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * SAML 메시지의 ID 와 시각.
 */
public class SAMLUtils {

	/**
	 * @return 임의의 xs:ID ("_" 로 시작)
	 */
	public static String generateID() {
		return "_" + UUID.randomUUID();
	}

	public static DateTime now() {
		return new DateTime();
	}
}
