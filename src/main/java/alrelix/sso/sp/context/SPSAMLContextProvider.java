package alrelix.sso.sp.context;

import alrelix.sso.saml.context.SAMLContextProviderBase;
import alrelix.sso.saml.context.SAMLMessageContext;

import java.util.List;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.encryption.ChainingEncryptedKeyResolver;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;

/**
 * SP 역할의 SAMLContextProvider
 * SAMLMessageContext 에 local entity 정보와 함께 decrypter 를 설정한다.
 */

public class SPSAMLContextProvider extends  SAMLContextProviderBase { 
	
	private String encryptionKey;

	private ChainingEncryptedKeyResolver encryptedKeyResolver = new ChainingEncryptedKeyResolver();
	
	/**
	 * Constructor SPSAMLContextProvider 설명 ( local entity id 설정 )
	 * @param localEntityId
	 */
	public SPSAMLContextProvider(String localEntityId){
		super(SPSSODescriptor.DEFAULT_ELEMENT_NAME, localEntityId, null);
	}
	
	/**
	 * Constructor SPSAMLContextProvider 설명 ( local entity id, default peer entity id 설정 )
	 * @param localEntityId
	 * @param defaultPeerEntityId
	 */
	public SPSAMLContextProvider(String localEntityId, String defaultPeerEntityId){
		super(SPSSODescriptor.DEFAULT_ELEMENT_NAME, localEntityId, defaultPeerEntityId);
	}
	
	
	public String getEncryptionKey() {
		return encryptionKey;
	}


	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	/**
	 * Returns the default peer entity id, falling back to the first IDP entity in the metadata.
	 */	
	@Override
	protected String getDefaultPeerEntityId(SAMLMessageContext messageContext) {
		// Process the default peer entityID, may be null
		String idpId = super.getDefaultPeerEntityId(messageContext);
		
		if (idpId != null) {
			
			return idpId;
			
		} else {
			
			try {
				List<EntityDescriptor> idpEntities = super.metadata.getIDPEntities();
				
				if (!idpEntities.isEmpty()) {
					idpId = idpEntities.get(0).getEntityID();
				}
				
			} catch (MetadataProviderException ex) {
				// ignore
			}
		}
		
		return idpId;
		
	}

	/**
	 * Method populates normal SAML information as well as decrypter.
	 */
	@Override
	protected <IN extends SAMLObject, OUT extends SAMLObject> void populateLocalEntity(SAMLMessageContext<IN,OUT,NameID> messageContext) throws MetadataProviderException {
		super.populateLocalEntity(messageContext);
		populateDecrypter(messageContext);
	}
	
	/**
	 * Expects that local entity will be populated first.
	 * 
	 * @param messageContext
	 */
	protected void populateDecrypter(SAMLMessageContext messageContext) {
		Credential encryptionCredential;
		
		if (encryptionKey != null) {
			encryptionCredential = keyManager.getCredential(encryptionKey);
		} else {
			encryptionCredential = keyManager.getDefaultCredential();
		}
		
		KeyInfoCredentialResolver resolver = new StaticKeyInfoCredentialResolver(encryptionCredential);
		
		Decrypter decrypter = new Decrypter(null, resolver , encryptedKeyResolver);
		decrypter.setRootInNewDocument(true);
		
		messageContext.setLocalDecrypter(decrypter);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();

		// encryption resolver
		encryptedKeyResolver.getResolverChain().add(new InlineEncryptedKeyResolver());
		encryptedKeyResolver.getResolverChain().add(new EncryptedElementTypeEncryptedKeyResolver());
		encryptedKeyResolver.getResolverChain().add(new SimpleRetrievalMethodEncryptedKeyResolver());

	}
	
}
