/*
 * Extends OpenSAML's message context with two local-entity slots, a decrypter and a credential.
 * The context provider writes the credential, and the profiles read both.
 */
package alrelix.sso.saml.context;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.xml.security.credential.Credential;

/**
 * SAML 메시지 context: local entity 의 decrypter 와 credential 을 더한다.
 */
public class SAMLMessageContext<I extends SAMLObject, O extends SAMLObject, N extends SAMLObject> extends BasicSAMLMessageContext<I, O, N> {

	/**
	 * populateLocalEntity does not set this, so it stays null unless setLocalDecrypter is called.
	 */
	private Decrypter localDecrypter;

	/**
	 * Set by populateLocalEntity from KeyManager's default key.
	 */
	private Credential localCredential;

	public Decrypter getLocalDecrypter() {
		return localDecrypter;
	}

	public void setLocalDecrypter(Decrypter localDecrypter) {
		this.localDecrypter = localDecrypter;
	}

	public Credential getLocalCredential() {
		return localCredential;
	}

	public void setLocalCredential(Credential localCredential) {
		this.localCredential = localCredential;
	}
}
