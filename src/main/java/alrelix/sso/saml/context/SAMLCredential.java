package alrelix.sso.saml.context;

import java.util.Map;

/**
 * IdP 가 인증한 사용자: name id, 두 entity id 와 attribute.
 */
public class SAMLCredential {

	private final String nameId;

	private final String localEntityId;

	private final String peerEntityId;

	private Map<String, Object> attributes;

	public SAMLCredential(String nameId, String localEntityId, String peerEntityId) {
		this.nameId = nameId;
		this.localEntityId = localEntityId;
		this.peerEntityId = peerEntityId;
	}

	public String getNameId() {
		return nameId;
	}

	/**
	 * @return attribute 이름 -> String, 값이 여럿이면 List
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}
}
