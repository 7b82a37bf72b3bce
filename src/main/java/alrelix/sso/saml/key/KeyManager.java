package alrelix.sso.saml.key;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.credential.KeyStoreCredentialResolver;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.x509.X509Credential;
import org.springframework.core.io.Resource;

/**
 * JKS keystore 의 key 를 alias 로 credential 로 돌려준다.
 */
public class KeyManager {

	private final KeyStoreCredentialResolver credentialResolver;

	private final String defaultKey;

	/**
	 * @param storeFile JKS keystore
	 * @param storePass keystore 비밀번호
	 * @param passwords alias -> key 비밀번호
	 * @param defaultKey 기본 key 의 alias
	 */
	public KeyManager(Resource storeFile, String storePass, Map<String, String> passwords, String defaultKey) throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = storeFile.getInputStream()) {
			keyStore.load(in, storePass.toCharArray());
		}
		this.credentialResolver = new KeyStoreCredentialResolver(keyStore, passwords);
		this.defaultKey = defaultKey;
	}

	/**
	 * @return alias 의 credential, 없으면 null
	 */
	public X509Credential getCredential(String alias) {
		try {
			return (X509Credential) credentialResolver.resolveSingle(new CriteriaSet(new EntityIDCriteria(alias)));
		} catch (SecurityException e) {
			throw new IllegalStateException("Error reading key " + alias, e);
		}
	}

	public X509Credential getDefaultCredential() {
		return getCredential(defaultKey);
	}
}
