/*
 * Spring configuration that wires the demo SP. The static initializer bootstraps OpenSAML when the
 * class loads, before any bean builds SAML objects. The beans are a KeyManager, the SP's own
 * metadata bean, a MetadataManager that chains that bean with the IdP metadata file, and the
 * context provider and profile objects. The KeyManager and MetadataManager are the beans that fill
 * the @Autowired fields of the provider and profile classes.
 */
package alrelix.sso.example;

import alrelix.sso.saml.key.KeyManager;
import alrelix.sso.saml.log.SAMLLogger;
import alrelix.sso.saml.metadata.BeanMetadataProviderBase.ENDPOINT;
import alrelix.sso.saml.metadata.MetadataManager;
import alrelix.sso.sp.context.SPSAMLContextProvider;
import alrelix.sso.sp.metadata.SPBeanMetadataProvider;
import alrelix.sso.sp.profile.AssertionConsumerProfileImpl;
import alrelix.sso.sp.profile.AuthnRequestProfileImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.parse.BasicParserPool;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

/**
 * 예제 web application 의 Spring 설정: OpenSAML 을 초기화하고 SP 의 bean 을 묶는다.
 */
@Configuration
public class SampleSPConfig {

	public static final String SP_ENTITY_ID = "http://localhost:8080/sp";

	static {
		// A bootstrap failure is rethrown as ExceptionInInitializerError, so the context cannot be
		// built without OpenSAML's builders and marshallers.
		try {
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Bean
	public KeyManager keyManager() throws Exception {
		// Loads sp.jks from the classpath with one alias-to-password entry, alias "sp", which is
		// also the default key.
		return new KeyManager(new ClassPathResource("sp.jks"), "changeit", Collections.singletonMap("sp", "changeit"), "sp");
	}

	@Bean
	public SPBeanMetadataProvider spMetadata() {
		SPBeanMetadataProvider spMetadata = new SPBeanMetadataProvider();
		spMetadata.setEntityId(SP_ENTITY_ID);
		Map<ENDPOINT, String> endpoints = new EnumMap<ENDPOINT, String>(ENDPOINT.class);
		endpoints.put(ENDPOINT.ASSERTION_CONSUMER_POST, SP_ENTITY_ID + "/acs");
		endpoints.put(ENDPOINT.ASSERTION_CONSUMER_REDIRECT, SP_ENTITY_ID + "/acs");
		// Only the Redirect logout endpoint is set, so buildSingleLogoutService adds one
		// SingleLogoutService.
		endpoints.put(ENDPOINT.SINGLE_LOGOUT_REDIRECT, SP_ENTITY_ID + "/logout");
		spMetadata.setEndpoints(endpoints);
		// The order matters: the tests expect the AuthnRequest's NameID policy to carry EMAIL.
		spMetadata.setNameIDFormats(Arrays.asList(NameIDType.EMAIL, NameIDType.UNSPECIFIED));
		return spMetadata;
	}

	@Bean
	public MetadataManager metadata(SPBeanMetadataProvider spMetadata) throws Exception {
		// ClassPathResource.getFile() needs the resource to exist as a file on disk, not inside a
		// jar.
		FilesystemMetadataProvider idpMetadata = new FilesystemMetadataProvider(new ClassPathResource("idp-metadata.xml").getFile());
		// The filesystem provider needs a parser pool to parse the XML.
		idpMetadata.setParserPool(new BasicParserPool());
		// Spring passes in the same singleton spMetadata bean. The SP bean is chained first, the
		// IdP file second.
		return new MetadataManager(Arrays.<MetadataProvider>asList(spMetadata, idpMetadata));
	}

	@Bean
	public SPSAMLContextProvider contextProvider() {
		return new SPSAMLContextProvider(SP_ENTITY_ID);
	}

	@Bean
	public AuthnRequestProfileImpl authnRequestProfile() {
		return new AuthnRequestProfileImpl();
	}

	@Bean
	public AssertionConsumerProfileImpl assertionConsumerProfile() {
		AssertionConsumerProfileImpl profile = new AssertionConsumerProfileImpl();
		// 3600 seconds, one hour. The tests place an AuthnInstant 60 seconds beyond this to be
		// refused.
		profile.setMaxAuthenticationAge(3600);
		return profile;
	}

	@Bean
	public SAMLLogger samlLogger() {
		return new SAMLLogger();
	}
}
