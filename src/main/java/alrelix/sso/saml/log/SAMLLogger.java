/*
 * Writes one INFO line per SAML operation with its result and the local and peer entity ids.
 */
package alrelix.sso.saml.log;

import alrelix.sso.saml.context.SAMLMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAML 처리 결과를 한 줄로 남긴다.
 */
public class SAMLLogger {
	Logger LOGG = LoggerFactory.getLogger(SAMLLogger.class);

	public void log(String operation, String result, SAMLMessageContext context) {
		// For example, log("login", "ok", ctx) writes "login ok local=<local id> peer=<peer id>".
		LOGG.info("{} {} local={} peer={}", operation, result, context.getLocalEntityId(), context.getPeerEntityId());
	}
}
