/*
 * Chains the local and peer metadata providers behind one lookup. The constructor initializes
 * every AbstractMetadataProvider before registering the list, so lookups can serve from them at
 * once. getIDPEntities walks the chain's combined metadata tree and collects each entity that has
 * a SAML 2.0 IdP role.
 */
package alrelix.sso.saml.metadata;

import java.util.ArrayList;
import java.util.List;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.ChainingMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;

/**
 * local entity 와 peer entity 의 metadata provider 를 묶는다.
 */
public class MetadataManager extends ChainingMetadataProvider {

	/**
	 * @param providers 초기화하여 차례로 조회할 provider
	 */
	public MetadataManager(List<MetadataProvider> providers) throws MetadataProviderException {
		for (MetadataProvider provider : providers) {
			// Providers of other types are registered as given.
			if (provider instanceof AbstractMetadataProvider) {
				((AbstractMetadataProvider) provider).initialize();
			}
		}
		// Registered only after every provider initialized. A failing initialize aborts the
		// constructor.
		setProviders(providers);
	}

	/**
	 * @return SAML 2.0 IDPSSODescriptor 를 가진 entity, metadata 순서대로
	 */
	public List<EntityDescriptor> getIDPEntities() throws MetadataProviderException {
		List<EntityDescriptor> idpEntities = new ArrayList<EntityDescriptor>();
		// The chain's metadata may nest EntitiesDescriptor groups around the entities.
		addIDPEntities(getMetadata(), idpEntities);
		return idpEntities;
	}

	private void addIDPEntities(XMLObject metadata, List<EntityDescriptor> idpEntities) {
		// Groups are walked recursively, so entities nested at any depth are found in document
		// order.
		if (metadata instanceof EntitiesDescriptor) {
			for (XMLObject child : metadata.getOrderedChildren()) {
				addIDPEntities(child, idpEntities);
			}
		} else if (metadata instanceof EntityDescriptor
				&& ((EntityDescriptor) metadata).getIDPSSODescriptor(SAMLConstants.SAML20P_NS) != null) {
			// An entity with only an SP role, such as the local SP, is skipped. Other element
			// types are ignored.
			idpEntities.add((EntityDescriptor) metadata);
		}
	}
}
