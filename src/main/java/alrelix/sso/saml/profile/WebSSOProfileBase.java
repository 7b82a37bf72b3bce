/*
 * Shared steps of the SAML 2.0 Web Browser SSO profiles. Inbound messages are decoded by HTTP
 * method and outbound ones encoded by the peer endpoint's binding, with a Velocity template for
 * HTTP-POST. Issuer, signature and clock-skew checks complete the set. The constructor prepares
 * the Velocity engine once. The signature trust engine is built on the first verifySignature call
 * from the injected metadata and reused after that.
 */
package alrelix.sso.saml.profile;

import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.metadata.MetadataManager;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLException;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.binding.encoding.HTTPPostEncoder;
import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.security.MetadataCredentialResolver;
import org.opensaml.security.MetadataCriteria;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HTTPInTransport;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.criteria.UsageCriteria;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.impl.ExplicitKeySignatureTrustEngine;
import org.opensaml.xml.validation.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Web Browser SSO profile 의 공통 처리: 메시지 decode/encode, 시각, issuer, 서명 검증.
 */
public abstract class WebSSOProfileBase {

	@Autowired
	protected MetadataManager metadata;

	/**
	 * Used only by the HTTP-POST encoder to render the auto-submitting form.
	 */
	private final VelocityEngine velocityEngine = new VelocityEngine();

	/**
	 * Created on first use in verifySignature.
	 */
	private ExplicitKeySignatureTrustEngine trustEngine;

	public WebSSOProfileBase() {
		velocityEngine.setProperty(RuntimeConstants.ENCODING_DEFAULT, "UTF-8");
		// The classpath loader lets "/templates/saml2-post-binding.vm" resolve from the classpath.
		// init() must follow the property settings.
		velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
		velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		velocityEngine.init();
	}

	public String getProfileIdentifier() {
		// The SAML 2.0 Web Browser SSO profile URI.
		return "urn:oasis:names:tc:SAML:2.0:profiles:SSO:browser";
	}

	/**
	 * inbound transport 의 메시지를 decode 한다: POST 는 HTTP-POST, 그 밖은 HTTP-Redirect binding.
	 */
	protected void retrieveMessage(SAMLMessageContext messageContext) throws MessageDecodingException, SecurityException {
		// The inbound transport must be HTTP, as the context provider's HttpServletRequestAdapter
		// is.
		HTTPInTransport inTransport = (HTTPInTransport) messageContext.getInboundMessageTransport();
		// The method is compared ignoring case. GET and any other non-POST method go to the
		// Redirect decoder.
		if ("POST".equalsIgnoreCase(inTransport.getHTTPMethod())) {
			new HTTPPostDecoder().decode(messageContext);
		} else {
			new HTTPRedirectDeflateDecoder().decode(messageContext);
		}
	}

	/**
	 * outbound 메시지를 peer endpoint 의 binding 으로 encode 한다: HTTP-POST, 그 밖은 HTTP-Redirect.
	 */
	protected void sendMessage(SAMLMessageContext messageContext) throws MessageEncodingException {
		// The peer endpoint must be set on the context before calling. Any binding other than
		// HTTP-POST goes out as Redirect.
		if (SAMLConstants.SAML2_POST_BINDING_URI.equals(messageContext.getPeerEntityEndpoint().getBinding())) {
			new HTTPPostEncoder(velocityEngine, "/templates/saml2-post-binding.vm").encode(messageContext);
		} else {
			new HTTPRedirectDeflateEncoder().encode(messageContext);
		}
	}

	/**
	 * @return time 이 지금 +/- skewInSec 초 안에 있으면 true
	 */
	protected boolean isDateTimeSkewValid(int skewInSec, DateTime time) {
		DateTime now = new DateTime();
		// Both bounds are inclusive. With a skew of 60, a time 60 seconds ago passes and one 61
		// seconds ago fails.
		return !time.isBefore(now.minusSeconds(skewInSec)) && !time.isAfter(now.plusSeconds(skewInSec));
	}

	/**
	 * issuer 가 entity 형식(또는 형식 없음)이고 peer entity 인지 확인한다.
	 */
	protected void verifyIssuer(Issuer issuer, SAMLMessageContext messageContext) throws SAMLException {
		// A missing format is accepted. Any format other than entity is refused.
		if (issuer.getFormat() != null && !NameIDType.ENTITY.equals(issuer.getFormat())) {
			throw new SAMLException("Issuer format " + issuer.getFormat() + " is not entity");
		}
		// The exact, case-sensitive comparison with the peer entity id set by the context
		// provider.
		if (!issuer.getValue().equals(messageContext.getPeerEntityId())) {
			throw new SAMLException("Issuer " + issuer.getValue() + " is not the peer entity " + messageContext.getPeerEntityId());
		}
	}

	/**
	 * 서명의 형식을 검증하고, peer entity 의 metadata 에 있는 signing key 로 신뢰를 확인한다.
	 */
	protected void verifySignature(Signature signature, SAMLMessageContext messageContext) throws SecurityException, ValidationException {
		// Checks the signature's structure before any key is tried. A malformed signature fails
		// here with ValidationException.
		new SAMLSignatureProfileValidator().validate(signature);

		CriteriaSet criteria = new CriteriaSet(new EntityIDCriteria(messageContext.getPeerEntityId()));
		criteria.add(new MetadataCriteria(messageContext.getPeerEntityRole(), SAMLConstants.SAML20P_NS));
		// These criteria limit candidate keys to the peer entity's role for SAML 2.0 and to
		// signing use.
		criteria.add(new UsageCriteria(UsageType.SIGNING));
		if (trustEngine == null) {
			// one resolver: each one registers itself as an observer of the metadata
			trustEngine = new ExplicitKeySignatureTrustEngine(new MetadataCredentialResolver(metadata),
					Configuration.getGlobalSecurityConfiguration().getDefaultKeyInfoCredentialResolver());
		}
		// validate returns false when no trusted key verifies the signature, which is turned into
		// a SecurityException.
		if (!trustEngine.validate(signature, criteria)) {
			throw new SecurityException("Signature is not trusted by the peer entity's metadata");
		}
	}
}
