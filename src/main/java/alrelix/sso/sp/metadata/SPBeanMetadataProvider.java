/*
 * Builds the SP role descriptor for bean-configured metadata: an empty SPSSODescriptor comes from
 * the create factory, and endpoint elements are then filled in from the configured endpoint
 * locations. Assertion consumer services are added for whichever of the POST and redirect
 * locations are set, and single logout services come from an inherited helper.
 */
package alrelix.sso.sp.metadata;

import alrelix.sso.saml.metadata.BeanMetadataProviderBase;

import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

public class SPBeanMetadataProvider extends BeanMetadataProviderBase<SPSSODescriptor>{
	
	@Override
    protected SPSSODescriptor buildRoleDescriptor(){

        return create(SPSSODescriptor.class, SPSSODescriptor.DEFAULT_ELEMENT_NAME);

    }
	
	/**
	 * Assertion consumer services are built first, so a missing consumer endpoint throws
	 * MetadataProviderException before any logout service is added.
	 */
	protected void buildEndpointDescriptors(SPSSODescriptor roleDescriptor) throws MetadataProviderException{
	
		buildAssertionConsumerService(roleDescriptor);
		buildSingleLogoutService(roleDescriptor);
		
    }
	
	private void buildAssertionConsumerService(SPSSODescriptor roleDescriptor) throws MetadataProviderException{
		
        // build AssertionConsumerService
        int i = 0;
       
        AssertionConsumerService acs = null;
        String acslocation = getEndpoint(BeanMetadataProviderBase.ENDPOINT.ASSERTION_CONSUMER_POST);
     
        if (acslocation != null && !acslocation.equals("")) {
            acs = create(AssertionConsumerService.class, AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            acs.setBinding(BeanMetadataProviderBase.ENDPOINT.ASSERTION_CONSUMER_POST.getBinding());
            acs.setLocation(acslocation);
            acs.setIndex(i++);

            roleDescriptor. getAssertionConsumerServices().add(acs);
        }
        

        acslocation = getEndpoint(BeanMetadataProviderBase.ENDPOINT.ASSERTION_CONSUMER_REDIRECT);
        
        if (acslocation != null && !acslocation.equals("")) {
            acs = create(AssertionConsumerService.class, AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            acs.setBinding(BeanMetadataProviderBase.ENDPOINT.ASSERTION_CONSUMER_REDIRECT.getBinding());
            acs.setLocation(acslocation);
            acs.setIndex(i++);

            roleDescriptor. getAssertionConsumerServices().add(acs);
        }
        
        // acs stays null only when neither location is non-empty, because each branch assigns it.
        if(acs == null){
        	
        	throw new MetadataProviderException("Error, AssertionConsumerService does not exist in metadata");
        }
	
	}
}
