/*
 * Builds a SAML 2.0 AuthnRequest from plain values, using the inherited create factory for each
 * element and the two helper methods below for the nested Issuer and NameIDPolicy.
 */
package alrelix.sso.sp.message;

import alrelix.sso.saml.message.SAMLObjectBuilder;
import alrelix.sso.saml.util.SAMLUtils;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;

/**
 * AuthnRequestBuilder 클래스 Javadoc
 * AuthnRequest를 생성할 수 있도록 한다.
 */
public class AuthnRequestBuilder extends SAMLObjectBuilder {
	public AuthnRequest createAuthnRequest(String localEntityId, DateTime now, String destination, String nameIDFormat, String consumerServiceURL, String protocolBinding)
	{
		AuthnRequest authnRequest = create(AuthnRequest.class, AuthnRequest.DEFAULT_ELEMENT_NAME);

		// Each call gets a fresh ID from SAMLUtils; a Response's InResponseTo is later looked up
		// in message storage by this value.
		authnRequest.setID(SAMLUtils.generateID());
		authnRequest.setIssuer(createIssuer(localEntityId));
		authnRequest.setVersion(SAMLVersion.VERSION_20);
		authnRequest.setIssueInstant(now);
		authnRequest.setDestination(destination);
		// The NameIDPolicy carries only the requested format, and the format is passed to
		// setFormat unchanged.
		authnRequest.setNameIDPolicy(createNameIDPolicy(nameIDFormat));
		authnRequest.setAssertionConsumerServiceURL(consumerServiceURL);
		authnRequest.setProtocolBinding(protocolBinding);

		return authnRequest;

	}

	public Issuer createIssuer(String issuerId)
	{
		Issuer issuer = create(Issuer.class, Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(issuerId);

		return issuer;
	}

	public NameIDPolicy createNameIDPolicy(String format)
	{
		NameIDPolicy nameIDPolicy = create(NameIDPolicy.class, NameIDPolicy.DEFAULT_ELEMENT_NAME);
		nameIDPolicy.setFormat(format);

		return nameIDPolicy;
	}
}
