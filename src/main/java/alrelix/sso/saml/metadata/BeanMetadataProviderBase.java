/*
 * Builds, on the first metadata request, one EntityDescriptor holding one role descriptor of type
 * T, and caches it. The subclass supplies the role descriptor and its endpoints. The base adds the
 * SAML 2.0 protocol, a KeyDescriptor from the default credential and one NameIDFormat per
 * configured format. The setters must run before the first getMetadata, because later changes do
 * not reach the cached descriptor.
 */
package alrelix.sso.saml.metadata;

import alrelix.sso.saml.key.KeyManager;
import alrelix.sso.saml.message.SAMLObjectBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.X509Credential;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * bean property 로 local entity 의 metadata (EntityDescriptor) 를 한 번 생성하는 provider.
 */
public abstract class BeanMetadataProviderBase<T extends RoleDescriptor> extends AbstractMetadataProvider {

	/**
	 * 설정할 수 있는 endpoint 와 그 binding
	 */
	public enum ENDPOINT {
		/**
		 * Each endpoint carries the binding URI written into its metadata element.
		 */
		SINGLE_SIGN_ON_POST(SAMLConstants.SAML2_POST_BINDING_URI),
		ASSERTION_CONSUMER_POST(SAMLConstants.SAML2_POST_BINDING_URI),
		ASSERTION_CONSUMER_REDIRECT(SAMLConstants.SAML2_REDIRECT_BINDING_URI),
		SINGLE_LOGOUT_POST(SAMLConstants.SAML2_POST_BINDING_URI),
		SINGLE_LOGOUT_REDIRECT(SAMLConstants.SAML2_REDIRECT_BINDING_URI);

		private final String binding;

		ENDPOINT(String binding) {
			this.binding = binding;
		}

		public String getBinding() {
			return binding;
		}
	}

	/**
	 * Injected. Its default credential supplies the KeyDescriptor.
	 */
	@Autowired
	protected KeyManager keyManager;

	/**
	 * Stays null if never set, which leaves the entityID unset.
	 */
	private String entityId;

	/**
	 * EnumMap iterates in declaration order of ENDPOINT. Absent keys read as null.
	 */
	private Map<ENDPOINT, String> endpoints = new EnumMap<ENDPOINT, String>(ENDPOINT.class);

	/**
	 * An empty list adds no NameIDFormat elements.
	 */
	private List<String> nameIDFormats = new ArrayList<String>();

	/**
	 * Null until the first successful build.
	 */
	private EntityDescriptor entityDescriptor;

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * @param endpoints ENDPOINT -> location
	 */
	public void setEndpoints(Map<ENDPOINT, String> endpoints) {
		// The given map itself is kept, not a copy.
		this.endpoints = endpoints;
	}

	public void setNameIDFormats(List<String> nameIDFormats) {
		this.nameIDFormats = nameIDFormats;
	}

	@Override
	protected synchronized XMLObject doGetMetadata() throws MetadataProviderException {
		if (entityDescriptor == null) {
			EntityDescriptor entity = create(EntityDescriptor.class, EntityDescriptor.DEFAULT_ELEMENT_NAME);
			entity.setEntityID(entityId);

			T roleDescriptor = buildRoleDescriptor();
			// Declaring SAML 2.0 is what lets getRole and getSPSSODescriptor with SAML20P_NS find
			// this role.
			roleDescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);
			roleDescriptor.getKeyDescriptors().add(buildKeyDescriptor());
			// The cast below is reached only when formats are configured. In that case T must be
			// an SSODescriptor or a ClassCastException is thrown.
			for (String format : nameIDFormats) {
				NameIDFormat nameIDFormat = create(NameIDFormat.class, NameIDFormat.DEFAULT_ELEMENT_NAME);
				nameIDFormat.setFormat(format);
				((SSODescriptor) roleDescriptor).getNameIDFormats().add(nameIDFormat);
			}
			// May throw, as it does for an SP without any assertion consumer service.
			buildEndpointDescriptors(roleDescriptor);

			entity.getRoleDescriptors().add(roleDescriptor);
			// Cached only after every step succeeded, so a failed build is retried on the next
			// call.
			entityDescriptor = entity;
		}
		return entityDescriptor;
	}

	protected abstract T buildRoleDescriptor();

	protected abstract void buildEndpointDescriptors(T roleDescriptor) throws MetadataProviderException;

	/**
	 * Shorthand for SAMLObjectBuilder.create.
	 */
	protected <X extends XMLObject> X create(Class<X> type, QName elementName) {
		return SAMLObjectBuilder.create(type, elementName);
	}

	/**
	 * @return endpoint 의 location, 설정되지 않았으면 null
	 */
	protected String getEndpoint(ENDPOINT endpoint) {
		return endpoints.get(endpoint);
	}

	/**
	 * 설정된 SingleLogoutService endpoint 를 추가한다.
	 */
	protected void buildSingleLogoutService(SSODescriptor roleDescriptor) {
		// POST is checked before Redirect. With only SINGLE_LOGOUT_REDIRECT configured, one
		// element is added.
		for (ENDPOINT endpoint : new ENDPOINT[] { ENDPOINT.SINGLE_LOGOUT_POST, ENDPOINT.SINGLE_LOGOUT_REDIRECT }) {
			String location = getEndpoint(endpoint);
			// An empty location is skipped the same way as a missing one.
			if (location != null && !location.equals("")) {
				SingleLogoutService slo = create(SingleLogoutService.class, SingleLogoutService.DEFAULT_ELEMENT_NAME);
				slo.setBinding(endpoint.getBinding());
				slo.setLocation(location);
				roleDescriptor.getSingleLogoutServices().add(slo);
			}
		}
	}

	private KeyDescriptor buildKeyDescriptor() throws MetadataProviderException {
		X509Credential credential = keyManager.getDefaultCredential();
		KeyDescriptor keyDescriptor = create(KeyDescriptor.class, KeyDescriptor.DEFAULT_ELEMENT_NAME);
		try {
			// Passing null for the configuration and name takes the generator from OpenSAML's
			// global security configuration. A SecurityException is wrapped so metadata callers
			// see a MetadataProviderException.
			keyDescriptor.setKeyInfo(SecurityHelper.getKeyInfoGenerator(credential, null, null).generate(credential));
		} catch (SecurityException e) {
			throw new MetadataProviderException("Error building KeyInfo of the default key", e);
		}
		return keyDescriptor;
	}
}
