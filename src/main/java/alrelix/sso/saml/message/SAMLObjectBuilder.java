/*
 * Creates an OpenSAML object by looking up the builder registered for the element name and casting
 * it to the requested type, which needs OpenSAML bootstrapped first.
 */
package alrelix.sso.saml.message;

import javax.xml.namespace.QName;

import org.opensaml.Configuration;
import org.opensaml.xml.XMLObject;

/**
 * OpenSAML builder factory 로 SAML 객체를 생성한다.
 */
public class SAMLObjectBuilder {

	public static <T extends XMLObject> T create(Class<T> type, QName elementName) {
		return type.cast(Configuration.getBuilderFactory().getBuilder(elementName).buildObject(elementName));
	}
}
