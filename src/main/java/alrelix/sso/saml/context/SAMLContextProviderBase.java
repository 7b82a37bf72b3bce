/*
 * Builds one SAMLMessageContext per HTTP request. It wraps the servlet request and response as
 * transports, fills the local entity from metadata and the KeyManager's default credential, then
 * sets the peer entity. The peer's role is the opposite of the local one, and its descriptors are
 * looked up in the same MetadataManager. The metadata and keyManager fields are injected, and
 * afterPropertiesSet checks both. getDefaultPeerEntityId is the hook a subclass overrides to
 * choose the peer per context.
 */
package alrelix.sso.saml.context;

import alrelix.sso.saml.key.KeyManager;
import alrelix.sso.saml.metadata.MetadataManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * HTTP 요청 하나에 대한 SAMLMessageContext 를 local entity 와 peer entity 정보로 생성한다.
 */
public class SAMLContextProviderBase implements InitializingBean {

	/**
	 * Injected, and checked by afterPropertiesSet.
	 */
	@Autowired
	protected MetadataManager metadata;

	@Autowired
	protected KeyManager keyManager;

	/**
	 * Element name of the local role descriptor, such as SPSSODescriptor.DEFAULT_ELEMENT_NAME. It
	 * decides which role the peer gets.
	 */
	private final QName localEntityRole;

	private final String localEntityId;

	/**
	 * May be null. The base returns it unchanged from getDefaultPeerEntityId.
	 */
	private final String defaultPeerEntityId;

	public SAMLContextProviderBase(QName localEntityRole, String localEntityId, String defaultPeerEntityId) {
		this.localEntityRole = localEntityRole;
		this.localEntityId = localEntityId;
		this.defaultPeerEntityId = defaultPeerEntityId;
	}

	/**
	 * request/response 를 transport 로 하는 context 를 local entity, peer entity 순으로 채워 돌려준다.
	 */
	public <I extends SAMLObject, O extends SAMLObject> SAMLMessageContext<I, O, NameID> getMessageContext(HttpServletRequest request,
			HttpServletResponse response) throws MetadataProviderException {
		SAMLMessageContext<I, O, NameID> messageContext = new SAMLMessageContext<I, O, NameID>();
		messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
		// isSecure() tells the response adapter whether the transport is HTTPS.
		messageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(response, request.isSecure()));
		// The local entity is filled first. It throws if the local entity is absent from metadata,
		// before any peer lookup.
		populateLocalEntity(messageContext);

		String peerEntityId = getDefaultPeerEntityId(messageContext);
		// An SP local role gives an IdP peer role. Any other local role gives an SP peer role.
		QName peerEntityRole = SPSSODescriptor.DEFAULT_ELEMENT_NAME.equals(localEntityRole)
				? IDPSSODescriptor.DEFAULT_ELEMENT_NAME : SPSSODescriptor.DEFAULT_ELEMENT_NAME;
		messageContext.setPeerEntityId(peerEntityId);
		messageContext.setPeerEntityRole(peerEntityRole);
		messageContext.setPeerEntityMetadata(metadata.getEntityDescriptor(peerEntityId));
		// The role lookup is limited to descriptors that declare the SAML 2.0 protocol.
		messageContext.setPeerEntityRoleMetadata(metadata.getRole(peerEntityId, peerEntityRole, SAMLConstants.SAML20P_NS));
		return messageContext;
	}

	/**
	 * @return 설정된 default peer entity id, 없으면 null
	 */
	protected String getDefaultPeerEntityId(SAMLMessageContext messageContext) {
		// The base ignores the context argument.
		return defaultPeerEntityId;
	}

	/**
	 * local entity 의 id, metadata, role metadata 와 기본 credential 을 설정한다.
	 */
	protected <IN extends SAMLObject, OUT extends SAMLObject> void populateLocalEntity(SAMLMessageContext<IN, OUT, NameID> messageContext)
			throws MetadataProviderException {
		EntityDescriptor entityDescriptor = metadata.getEntityDescriptor(localEntityId);
		RoleDescriptor roleDescriptor = metadata.getRole(localEntityId, localEntityRole, SAMLConstants.SAML20P_NS);
		// Both the entity and its role for SAML 2.0 must be present. Otherwise the exception names
		// the missing entity id.
		if (entityDescriptor == null || roleDescriptor == null) {
			throw new MetadataProviderException("local entity " + localEntityId + " is not in metadata");
		}
		messageContext.setLocalEntityId(localEntityId);
		messageContext.setLocalEntityRole(localEntityRole);
		messageContext.setLocalEntityMetadata(entityDescriptor);
		messageContext.setLocalEntityRoleMetadata(roleDescriptor);
		// This is the KeyManager's default alias, which may resolve to null if the keystore lacks
		// it.
		messageContext.setLocalCredential(keyManager.getDefaultCredential());
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Called by Spring after injection, so a missing bean fails at startup rather than on the
		// first request.
		Assert.notNull(metadata, "metadata must be set");
		Assert.notNull(keyManager, "keyManager must be set");
	}
}
