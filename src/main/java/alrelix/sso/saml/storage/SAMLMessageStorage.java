package alrelix.sso.saml.storage;

import javax.servlet.http.HttpSession;

import org.opensaml.xml.XMLObject;

/**
 * 사용자 HttpSession 에 보낸 SAML 메시지를 ID 로 보관한다.
 */
public class SAMLMessageStorage {

	private static final String PREFIX = SAMLMessageStorage.class.getName() + ".";

	private final HttpSession session;

	public SAMLMessageStorage(HttpSession session) {
		this.session = session;
	}

	public void put(String id, XMLObject message) {
		session.setAttribute(PREFIX + id, message);
	}

	/**
	 * @return id 로 보관된 메시지, 없으면 null
	 */
	public XMLObject remove(String id) {
		XMLObject message = (XMLObject) session.getAttribute(PREFIX + id);
		session.removeAttribute(PREFIX + id);
		return message;
	}
}
