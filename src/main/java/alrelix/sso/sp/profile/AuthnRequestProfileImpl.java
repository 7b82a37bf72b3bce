/*
 * Builds a SAML 2.0 AuthnRequest for a service provider, sends it to the identity provider and
 * keeps a copy. The caller's message context must already hold the local SP role metadata, the
 * peer IdP role metadata and the local entity ID. Endpoints and the NameID format come from the
 * first entry in each metadata list. The context is filled with the outbound message, profile ID,
 * peer endpoint and optional signing credential before the inherited sendMessage is called. Only
 * after sending succeeds is the request stored and logged.
 */
package alrelix.sso.sp.profile;

import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.log.SAMLLogger;
import alrelix.sso.saml.profile.WebSSOProfileBase;
import alrelix.sso.saml.storage.SAMLMessageStorage;
import alrelix.sso.saml.util.SAMLUtils;
import alrelix.sso.sp.message.AuthnRequestBuilder;

import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SP에서 사용되는 AuthnRequest 메시지를 생성하기 위한 Profile 구현 클래스
 *
 */
public class AuthnRequestProfileImpl extends WebSSOProfileBase {
	Logger LOGG = LoggerFactory.getLogger(AuthnRequestProfileImpl.class);
	/**
	 * Records a success entry for each request after it has been sent and stored.
	 */
	@Autowired
	private SAMLLogger samlLogger;

	/**
	 * IdP에 Authentication 요청 메시지를 전송한다.
	 * 
	 * @param messageContext
	 *            AuthnRequest 생성에 필요한 SPMessageContext
	 * @param storage
	 *            생성한 AuthnRequest 객체를 put할 메시지 storage
	 */
	public AuthnRequest sendAuthenticationRequest(
			SAMLMessageContext<SAMLObject, AuthnRequest, NameID> messageContext,
			SAMLMessageStorage storage) throws SAMLException {

		// The casts need the context's local role to be an SP descriptor and its peer role an IdP
		// descriptor; any other role type fails here with a ClassCastException.
		SPSSODescriptor spRole = (SPSSODescriptor) messageContext
				.getLocalEntityRoleMetadata();

		IDPSSODescriptor idpRole = (IDPSSODescriptor) messageContext
				.getPeerEntityRoleMetadata();

		if (spRole == null || idpRole == null) {
			LOGG.error("message context is incorrectly set up");
			throw new SAMLException("message context is incorrectly set up");
		}

		// Takes the first endpoint in metadata order, whatever its binding; an IdP listing
		// Redirect before POST is sent a Redirect request.
		Endpoint ssoService = selectService(idpRole,
				SingleSignOnService.DEFAULT_ELEMENT_NAME);
		Endpoint acsService = selectService(spRole,
				AssertionConsumerService.DEFAULT_ELEMENT_NAME);

		LOGG.debug(" single sign on service : {} binding and location {}",
				ssoService.getBinding(), ssoService.getLocation());
		LOGG.debug(" assertion consumer service : {} binding and location {}",
				acsService.getBinding(), acsService.getLocation());

		List<NameIDFormat> formats = spRole.getNameIDFormats();

		final String nameIdFormat;
		// At least one NameID format must be declared in the SP metadata; the first one is used.
		if (formats == null || formats.isEmpty()) {
			LOGG.error("no name id format in metadata");
			throw new SAMLException("no name id format in metadata");
		} else {
			nameIdFormat = formats.get(0).getFormat();
		}

		AuthnRequestBuilder requestBuilder = new AuthnRequestBuilder();
		AuthnRequest authnRequest = requestBuilder.createAuthnRequest(
				messageContext.getLocalEntityId(), SAMLUtils.now(),
				ssoService.getLocation(), nameIdFormat,
				acsService.getLocation(), acsService.getBinding());
		// These context fields are all set before sendMessage runs, so the encoder sees the
		// finished request and its destination.
		messageContext.setCommunicationProfileId(getProfileIdentifier());
		messageContext.setOutboundSAMLMessage(authnRequest);

		messageContext.setPeerEntityEndpoint(ssoService);

		// Signing happens when either side asks for it, because the SP declares signed requests or
		// the IdP wants them; if neither asks, no credential is set.
		if (spRole.isAuthnRequestsSigned() || idpRole.getWantAuthnRequestsSigned()) {
			messageContext.setOutboundSAMLMessageSigningCredential(messageContext.getLocalCredential());
		}

		try {
			super.sendMessage(messageContext);
		} catch (MessageEncodingException e) {
			LOGG.error("Error encoding authnrequest message");
			throw new SAMLException("Error encoding authnrequest message", e);
		}

		// Stored under the request's own ID, and only after sendMessage returns, so a request that
		// failed to encode is never stored or logged.
		storage.put(authnRequest.getID(), authnRequest);
		samlLogger.log("AuthnRequest", "SUCCESS", messageContext);

		return authnRequest;

	}

	/**
	 * 요청 서비스 타입을 기반으로 메타데이터로 부터 srvice를 가져온다.
	 * 
	 * @param descriptor
	 *            RoleDescriptor
	 * @param serviceName
	 *            요청 서비스 타입
	 * @return SAML Endpoint
	 * @throws SAMLException
	 *             SAMLException
	 */
	protected Endpoint selectService(RoleDescriptor descriptor, QName serviceName) throws SAMLException {
		// An empty or missing list for the requested element name is treated as a metadata error,
		// not a fallback.
		List<Endpoint> services = descriptor.getEndpoints(serviceName);
		if (services == null || services.isEmpty()) {
			LOGG.error("could not find single sign on service. check your metadata");
			throw new SAMLException("could not find single sign on service. check your metadata");
		}
		return services.get(0);
	}
}
