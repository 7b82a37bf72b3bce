/*
 * Builds SAML 2.0 sign-in answers for tests. doGet requires the user parameter, decodes the
 * redirected request, passes it to respond with the role values (none when absent) and the encrypt
 * flag, then marshals the Response and Base64-encodes it into a form that posts to the request's
 * assertion consumer URL. respond builds one assertion, marshals it before signing it, and then
 * either encrypts it to the SP's encryption credential from metadata or attaches it unencrypted.
 * The constructor loads the signing credential and builds the SP metadata resolver once, and every
 * request shares them.
 */
package alrelix.sso.stubs;

import static alrelix.sso.saml.message.SAMLObjectBuilder.create;

import alrelix.sso.saml.key.KeyManager;
import alrelix.sso.saml.util.SAMLUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.security.MetadataCredentialResolver;
import org.opensaml.security.MetadataCriteria;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.criteria.UsageCriteria;
import org.opensaml.xml.security.x509.X509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.core.io.ClassPathResource;

/**
 * STAND-IN for an Identity Provider (a sign-in service), for the example and the tests only; not part of the library.
 * GET /idp/sso decodes the HTTP-Redirect AuthnRequest (its signature is not checked), signs in the user named by the
 * user parameter without a password, and answers an auto-posting form with a Response whose assertion it signs with
 * idp.jks and, with encrypt=true, encrypts to the SP certificate found in the SP's metadata.
 */
public class IdPStandIn extends HttpServlet {

	public static final String ENTITY_ID = "http://localhost:8080/idp";

	private final X509Credential credential;

	private final MetadataCredentialResolver spCredentials;

	public IdPStandIn(MetadataProvider spMetadata) throws Exception {
		this.credential = new KeyManager(new ClassPathResource("idp.jks"), "changeit", Collections.singletonMap("idp", "changeit"), "idp")
				.getDefaultCredential();
		this.spCredentials = new MetadataCredentialResolver(spMetadata);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String user = request.getParameter("user");
		if (user == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "user parameter is missing");
			return;
		}
		try {
			BasicSAMLMessageContext<AuthnRequest, SAMLObject, NameID> context = new BasicSAMLMessageContext<>();
			context.setInboundMessageTransport(new HttpServletRequestAdapter(request));
			new HTTPRedirectDeflateDecoder().decode(context);
			AuthnRequest authnRequest = context.getInboundSAMLMessage();
			String[] roles = request.getParameterValues("role");
			Response samlResponse = respond(authnRequest, user, roles == null ? new String[0] : roles,
					Boolean.parseBoolean(request.getParameter("encrypt")));
			String xml = XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(samlResponse).marshall(samlResponse));
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().printf("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"%s\">"
					+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"%s\"/></form></body></html>%n",
					authnRequest.getAssertionConsumerServiceURL(), Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * @return a Success Response to the AuthnRequest for user, with the attributes mail and role
	 */
	public Response respond(AuthnRequest authnRequest, String user, String[] roles, boolean encrypt) throws Exception {
		DateTime now = new DateTime();
		String spEntityId = authnRequest.getIssuer().getValue();

		Response response = create(Response.class, Response.DEFAULT_ELEMENT_NAME);
		response.setID(SAMLUtils.generateID());
		response.setIssueInstant(now);
		response.setInResponseTo(authnRequest.getID());
		response.setIssuer(issuer());
		Status status = create(Status.class, Status.DEFAULT_ELEMENT_NAME);
		status.setStatusCode(create(StatusCode.class, StatusCode.DEFAULT_ELEMENT_NAME));
		status.getStatusCode().setValue(StatusCode.SUCCESS_URI);
		response.setStatus(status);

		Assertion assertion = create(Assertion.class, Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(SAMLUtils.generateID());
		assertion.setIssueInstant(now);
		assertion.setIssuer(issuer());

		Subject subject = create(Subject.class, Subject.DEFAULT_ELEMENT_NAME);
		subject.setNameID(create(NameID.class, NameID.DEFAULT_ELEMENT_NAME));
		subject.getNameID().setValue(user);
		subject.getNameID().setFormat(authnRequest.getNameIDPolicy().getFormat());
		SubjectConfirmationData confirmationData = create(SubjectConfirmationData.class, SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		confirmationData.setNotOnOrAfter(now.plusMinutes(5));
		confirmationData.setInResponseTo(authnRequest.getID());
		confirmationData.setRecipient(authnRequest.getAssertionConsumerServiceURL());
		SubjectConfirmation confirmation = create(SubjectConfirmation.class, SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
		confirmation.setSubjectConfirmationData(confirmationData);
		subject.getSubjectConfirmations().add(confirmation);
		assertion.setSubject(subject);

		Conditions conditions = create(Conditions.class, Conditions.DEFAULT_ELEMENT_NAME);
		AudienceRestriction audienceRestriction = create(AudienceRestriction.class, AudienceRestriction.DEFAULT_ELEMENT_NAME);
		audienceRestriction.getAudiences().add(create(Audience.class, Audience.DEFAULT_ELEMENT_NAME));
		audienceRestriction.getAudiences().get(0).setAudienceURI(spEntityId);
		conditions.getAudienceRestrictions().add(audienceRestriction);
		assertion.setConditions(conditions);

		AuthnStatement authnStatement = create(AuthnStatement.class, AuthnStatement.DEFAULT_ELEMENT_NAME);
		authnStatement.setAuthnInstant(now);
		authnStatement.setAuthnContext(create(AuthnContext.class, AuthnContext.DEFAULT_ELEMENT_NAME));
		authnStatement.getAuthnContext().setAuthnContextClassRef(create(AuthnContextClassRef.class, AuthnContextClassRef.DEFAULT_ELEMENT_NAME));
		authnStatement.getAuthnContext().getAuthnContextClassRef().setAuthnContextClassRef(AuthnContext.UNSPECIFIED_AUTHN_CTX);
		assertion.getAuthnStatements().add(authnStatement);

		AttributeStatement attributeStatement = create(AttributeStatement.class, AttributeStatement.DEFAULT_ELEMENT_NAME);
		attributeStatement.getAttributes().add(attribute("mail", user + "@localhost"));
		attributeStatement.getAttributes().add(attribute("role", roles));
		assertion.getAttributeStatements().add(attributeStatement);

		Signature signature = create(Signature.class, Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		SecurityHelper.prepareSignatureParams(signature, credential, null, null);
		assertion.setSignature(signature);
		Configuration.getMarshallerFactory().getMarshaller(assertion).marshall(assertion);
		Signer.signObject(signature);

		if (encrypt) {
			CriteriaSet criteria = new CriteriaSet(new EntityIDCriteria(spEntityId));
			criteria.add(new MetadataCriteria(SPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS));
			criteria.add(new UsageCriteria(UsageType.ENCRYPTION));
			Encrypter encrypter = new Encrypter(SecurityHelper.buildDataEncryptionParams(null, null, null),
					SecurityHelper.buildKeyEncryptionParams(spCredentials.resolveSingle(criteria), "AES", null, null, null));
			response.getEncryptedAssertions().add(encrypter.encrypt(assertion));
		} else {
			response.getAssertions().add(assertion);
		}
		return response;
	}

	private Issuer issuer() {
		Issuer issuer = create(Issuer.class, Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(ENTITY_ID);
		return issuer;
	}

	private Attribute attribute(String name, String... values) {
		Attribute attribute = create(Attribute.class, Attribute.DEFAULT_ELEMENT_NAME);
		attribute.setName(name);
		attribute.setFriendlyName(name);
		for (String value : values) {
			XSString attributeValue = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			attributeValue.setValue(value);
			attribute.getAttributeValues().add(attributeValue);
		}
		return attribute;
	}
}
