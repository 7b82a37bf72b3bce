/*
 * Drives the SP classes end to end in the Spring context of SampleSPConfig. login() sends an
 * AuthnRequest through a mock GET and keeps it in a mock session. An IdPStandIn answers that
 * request, and consume() posts the marshalled Response back as the Base64 SAMLResponse parameter.
 * JUnit makes a new instance per test method, so each test starts with a fresh session, and within
 * one test login and consume share the stored request. Each refusal test alters one piece of the
 * request or response and checks the exact SAMLException message.
 */
package alrelix.sso.sp;

import static org.junit.jupiter.api.Assertions.*;

import alrelix.sso.example.SampleSPConfig;
import alrelix.sso.saml.context.SAMLCredential;
import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.metadata.BeanMetadataProviderBase.ENDPOINT;
import alrelix.sso.saml.metadata.MetadataManager;
import alrelix.sso.saml.storage.SAMLMessageStorage;
import alrelix.sso.sp.context.SPSAMLContextProvider;
import alrelix.sso.sp.metadata.SPBeanMetadataProvider;
import alrelix.sso.sp.profile.AssertionConsumerProfileImpl;
import alrelix.sso.sp.profile.AuthnRequestProfileImpl;
import alrelix.sso.stubs.IdPStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The four jobs and the rules they rest on, through SampleSPConfig as the example joins the classes.
 */
@SpringJUnitConfig(SampleSPConfig.class)
class ServiceProviderTest {

	/**
	 * Two values make the role attribute multi-valued, so it comes back as a List rather than a
	 * String.
	 */
	static final String[] ROLES = { "admin", "staff" };

	@Autowired
	SPSAMLContextProvider contextProvider;

	@Autowired
	AuthnRequestProfileImpl authnRequestProfile;

	@Autowired
	AssertionConsumerProfileImpl assertionConsumerProfile;

	/**
	 * Used by spBean to inject the KeyManager into an SP metadata bean built outside the context.
	 */
	@Autowired
	AutowireCapableBeanFactory beanFactory;

	/**
	 * Shared by login() and consume(), so the response finds the request stored at login.
	 */
	final MockHttpSession session = new MockHttpSession();

	/**
	 * Receives the redirect that login() writes.
	 */
	final MockHttpServletResponse loginResponse = new MockHttpServletResponse();

	@Nested
	class SPBeanMetadataProviderTest {

		@Test
		void describesTheSP(@Autowired SPBeanMetadataProvider spMetadata) throws Exception {
			// The SAML20P lookup works because BeanMetadataProviderBase declares that protocol on
			// the role.
			SPSSODescriptor sp = ((EntityDescriptor) spMetadata.getMetadata()).getSPSSODescriptor(SAMLConstants.SAML20P_NS);
			List<AssertionConsumerService> acs = sp.getAssertionConsumerServices();
			// Both ACS endpoints point at /sp/acs in the config. Only their bindings and indexes
			// differ: POST is 0, Redirect is 1.
			assertEquals(List.of(SAMLConstants.SAML2_POST_BINDING_URI, SAMLConstants.SAML2_REDIRECT_BINDING_URI),
					List.of(acs.get(0).getBinding(), acs.get(1).getBinding()));
			assertEquals(List.of(0, 1), List.of(acs.get(0).getIndex(), acs.get(1).getIndex()));
			// Formats keep the configured order, EMAIL then UNSPECIFIED.
			assertEquals(List.of(NameIDType.EMAIL, NameIDType.UNSPECIFIED), sp.getNameIDFormats().stream().map(NameIDFormat::getFormat).toList());
			// The KeyInfo generated from the default key must carry its X.509 certificate.
			assertFalse(sp.getKeyDescriptors().get(0).getKeyInfo().getX509Datas().get(0).getX509Certificates().isEmpty());
		}

		@Test
		void refusesAnSPWithoutAssertionConsumerService() throws Exception {
			// An endpoint map without any ACS entry makes the metadata build fail.
			assertThrows(MetadataProviderException.class, spBean(Map.of())::getMetadata);
		}
	}

	@Nested
	class SPSAMLContextProviderTest {

		@Test
		void populatesTheSPAndTheFirstIdP() throws Exception {
			// The type arguments are chosen by the caller, since getMessageContext is generic.
			SAMLMessageContext<SAMLObject, SAMLObject, NameID> context = contextProvider.getMessageContext(new MockHttpServletRequest(),
					new MockHttpServletResponse());
			assertEquals(SampleSPConfig.SP_ENTITY_ID, context.getLocalEntityId());
			assertEquals(SampleSPConfig.SP_ENTITY_ID, context.getLocalEntityMetadata().getEntityID());
			assertTrue(context.getLocalEntityRoleMetadata() instanceof SPSSODescriptor);
			// The local credential must include the keystore's private key, not just the
			// certificate.
			assertNotNull(context.getLocalCredential().getPrivateKey());
			assertNotNull(context.getLocalDecrypter());
			assertEquals(IdPStandIn.ENTITY_ID, context.getPeerEntityId());
			assertTrue(context.getPeerEntityRoleMetadata() instanceof IDPSSODescriptor);
		}
	}

	@Nested
	class AuthnRequestProfileImplTest {

		@Test
		void redirectsASignedRequestToTheIdPAndStoresIt() throws Exception {
			AuthnRequest authnRequest = login();

			String location = loginResponse.getRedirectedUrl();
			assertTrue(location.startsWith("http://localhost:8080/idp/sso?SAMLRequest="), location);
			// SigAlg and Signature in the query string show the HTTP-Redirect binding signed the
			// request.
			assertTrue(location.contains("&SigAlg=") && location.contains("&Signature="), location);
			// remove returns the very instance login() stored under the request ID.
			assertSame(authnRequest, new SAMLMessageStorage(session).remove(authnRequest.getID()));
			assertEquals("http://localhost:8080/idp/sso", authnRequest.getDestination());
			assertEquals("http://localhost:8080/sp/acs", authnRequest.getAssertionConsumerServiceURL());
			// The NameID policy takes EMAIL, the first format in the SP metadata.
			assertEquals(NameIDType.EMAIL, authnRequest.getNameIDPolicy().getFormat());
		}

		@Test
		void refusesAnSPWithoutNameIDFormat() throws Exception {
			SAMLMessageContext<SAMLObject, AuthnRequest, NameID> context = contextProvider.getMessageContext(new MockHttpServletRequest(),
					loginResponse);
			// spBean yields metadata with an ACS but no NameIDFormat. Swapping it in as the local
			// role makes the request impossible to build.
			EntityDescriptor noFormat = (EntityDescriptor) spBean(Map.of(ENDPOINT.ASSERTION_CONSUMER_POST, "http://localhost:8080/sp/acs")).getMetadata();
			context.setLocalEntityRoleMetadata(noFormat.getSPSSODescriptor(SAMLConstants.SAML20P_NS));
			assertRefused("no name id format in metadata", () -> authnRequestProfile.sendAuthenticationRequest(context, new SAMLMessageStorage(session)));
		}
	}

	@Nested
	class AssertionConsumerProfileImplTest {

		@Autowired
		MetadataManager metadata;

		IdPStandIn idp() throws Exception {
			return new IdPStandIn(metadata);
		}

		/**
		 * Runs once with a signed plain assertion and once with an encrypted one. Both must yield
		 * the same credential.
		 */
		@ParameterizedTest
		@ValueSource(booleans = { false, true })
		void givesTheCredentialOfASignedOrEncryptedAssertion(boolean encrypt) throws Exception {
			SAMLCredential credential = consume(xml(idp().respond(login(), "alice", ROLES, encrypt)));

			assertEquals("alice", credential.getNameId());
			// The single mail value comes back as a String, and the two roles as a List equal to
			// ROLES.
			assertEquals("alice@localhost", credential.getAttributes().get("mail"));
			assertEquals(Arrays.asList(ROLES), credential.getAttributes().get("role"));
		}

		@Test
		void refusesAStatusOtherThanSuccess() throws Exception {
			Response response = idp().respond(login(), "alice", ROLES, false);
			response.getStatus().getStatusCode().setValue(StatusCode.REQUESTER_URI);
			assertRefused("SAML status is not succes", () -> consume(xml(response)));
		}

		@Test
		void refusesAnInResponseToThatIsNotStored() throws Exception {
			String xml = xml(idp().respond(login(), "alice", ROLES, false));
			// The first post is accepted. Posting the same XML again is refused because the
			// request it answers is no longer stored.
			consume(xml);
			assertRefused("authnrequest message does not exit", () -> consume(xml));
		}

		@Test
		void refusesAnAudienceThatIsNotTheSP() throws Exception {
			AuthnRequest authnRequest = login();
			authnRequest.getIssuer().setValue("http://localhost:8080/other");
			String xml = xml(idp().respond(authnRequest, "alice", ROLES, false));
			assertRefused("SAML response is not intended for this Audience", () -> consume(xml));
		}

		@Test
		void refusesARecipientThatIsNoAssertionConsumerService() throws Exception {
			AuthnRequest authnRequest = login();
			// The response is sent to an ACS URL absent from the SP metadata, and the assertion is
			// refused.
			authnRequest.setAssertionConsumerServiceURL("http://localhost:8080/other/acs");
			String xml = xml(idp().respond(authnRequest, "alice", ROLES, false));
			assertRefused("SAML Assertion is invalid", () -> consume(xml));
		}

		@Test
		void refusesAnAssertionChangedAfterItWasSigned() throws Exception {
			// The name is changed in the marshalled text, so the signed content no longer matches
			// its signature.
			String xml = xml(idp().respond(login(), "alice", ROLES, false)).replace(">alice<", ">mallory<");
			assertRefused("Error checking trust relation", () -> consume(xml));
		}

		@Test
		void refusesAnAuthnInstantOlderThanMaxAuthenticationAge() throws Exception {
			Response response = idp().respond(login(), "alice", ROLES, false);
			Assertion assertion = response.getAssertions().get(0);
			// With the config's maximum of 3600 seconds, the instant is set 3660 seconds back, 60
			// past the limit.
			assertion.getAuthnStatements().get(0).setAuthnInstant(new DateTime().minusSeconds(assertionConsumerProfile.getMaxAuthenticationAge() + 60));
			// Marshalling gives the assertion the DOM that Signer.signObject signs. The signature
			// then covers the new instant, so only the age check can refuse it.
			xml(assertion);
			Signer.signObject(assertion.getSignature());
			assertRefused("Users authentication data is too old", () -> consume(xml(response)));
		}
	}

	AuthnRequest login() throws Exception {
		// The GET request makes the context inbound transport a Redirect-style request. The
		// AuthnRequest goes out through loginResponse and is kept in session.
		return authnRequestProfile.sendAuthenticationRequest(contextProvider.getMessageContext(new MockHttpServletRequest("GET", "/sp/login"),
				loginResponse), new SAMLMessageStorage(session));
	}

	SAMLCredential consume(String xml) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/sp/acs");
		// The XML is only Base64-encoded, as HTTP-POST expects. The POST method makes
		// retrieveMessage pick HTTPPostDecoder.
		request.addParameter("SAMLResponse", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
		return assertionConsumerProfile.processAssertionResponse(contextProvider.getMessageContext(request, new MockHttpServletResponse()),
				new SAMLMessageStorage(session));
	}

	/** An SP bean of the given endpoints, no NameID format, joined as the context joins its beans. */
	SPBeanMetadataProvider spBean(Map<ENDPOINT, String> endpoints) throws Exception {
		SPBeanMetadataProvider spBean = new SPBeanMetadataProvider();
		spBean.setEndpoints(endpoints);
		// Fills the injected keyManager, which the KeyDescriptor needs.
		beanFactory.autowireBean(spBean);
		// Initialized as MetadataManager does for the providers it chains, so getMetadata can be
		// called.
		spBean.initialize();
		return spBean;
	}

	static String xml(XMLObject object) throws Exception {
		// Marshalling also leaves the DOM cached on the object, which the age test relies on
		// before re-signing.
		return XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(object).marshall(object));
	}

	static void assertRefused(String message, Executable executable) {
		// Checks the exception type and the exact message, so a refusal for a different reason
		// fails the test.
		assertEquals(message, assertThrows(SAMLException.class, executable).getMessage());
	}
}
