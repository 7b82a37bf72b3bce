/*
 * Validates an IdP's SAML Response on the SP side and turns it into a SAMLCredential.
 * processAssertionResponse decodes the message and checks its status, issue time, stored
 * AuthnRequest and issuer. It then decrypts encrypted assertions with the context's local
 * decrypter and hands each assertion to verifyAssertion. That method fans out to the signature,
 * subject, conditions and authentication-statement checks, and verifySubject calls verifyEndpoint
 * against the SP's consumer service locations. Every failed check logs an error and throws
 * SAMLException, and the two skew settings are shared by all the time checks.
 */
package alrelix.sso.sp.profile;

import alrelix.sso.saml.context.SAMLCredential;
import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.log.SAMLLogger;
import alrelix.sso.saml.profile.WebSSOProfileBase;
import alrelix.sso.saml.storage.SAMLMessageStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * AssertionConsumerProfileImpl 클래스 Javadoc
 * - IDP 서버에서 보내지는 SAMLResponse 메시지를 처리하는 로직을 담고 있다.
 *
 * - AssertionConsumerProfileImpl extends WebSSOProfileBase <br>
 */
public class AssertionConsumerProfileImpl extends WebSSOProfileBase
{

	
	/**
	 * Instance logger used for each validation failure just before the matching SAMLException is
	 * thrown.
	 */
	Logger LOGG = LoggerFactory.getLogger(AssertionConsumerProfileImpl.class);
	
	/**
	 * Injected by Spring autowiring and used once, to record a successful assertion at the end of
	 * processAssertionResponse.
	 */
	@Autowired
	private SAMLLogger samlLogger;
	
	/**
	 * Clock skew allowance shared by the response, assertion and condition checks;
	 * verifyAssertionConditions applies it in seconds, so the default widens each NotBefore and
	 * NotOnOrAfter bound by 15 seconds.
	 */
	private int responseSkew = 15;
	
	/**
	 * Passed to isDateTimeSkewValid as the limit for each AuthnStatement's AuthnInstant; the
	 * setter accepts any int without checking it.
	 */
	private int maxAuthenticationAge = 0;
	
	

	/**
	 * Get Methods of responseSkew 
	 * @return responseSkew 
	 */
	public int getResponseSkew() {
		return responseSkew;
	}

	/**
	 * Set Methods of responseSkew 
	 * @param responseSkew
	 */
	public void setResponseSkew(int responseSkew) {
		this.responseSkew = responseSkew;
	}


	/**
	 * Get Methods of maxAuthenticationAge 
	 * @return maxAuthenticationAge 
	 */
	public int getMaxAuthenticationAge() {
		return maxAuthenticationAge;
	}


	/**
	 * Set Methods of maxAuthenticationAge 
	 * @param maxAuthenticationAge
	 */
	public void setMaxAuthenticationAge(int maxAuthenticationAge) {
		this.maxAuthenticationAge = maxAuthenticationAge;
	}

	
	/**
	 * Runs every check in sequence and throws SAMLException at the first failure, so a credential
	 * is returned only when all checks pass. The NameID comes from the last assertion in the list,
	 * and attributes from all assertions are merged into one map.
	 */
	public SAMLCredential processAssertionResponse(
			SAMLMessageContext<Response, SAMLObject, NameID> messageContext, SAMLMessageStorage storage) throws SAMLException {
		
        try {
        	// Decoding failures and trust failures both become SAMLException, but only the trust
        	// failure keeps its cause.
        	super.retrieveMessage(messageContext);
        } catch (MessageDecodingException mde) {
            LOGG.error("Error deconding inbound message AssertionResponse");
            throw new SAMLException("Error deconding inbound message AssertionResponse");
        } catch (org.opensaml.xml.security.SecurityException se) {
        	se.printStackTrace();
            LOGG.error("Error checking trust relation");
            throw new SAMLException("Error checking trust relation", se);
        }
        
        Response response = messageContext.getInboundSAMLMessage();
        //check status
        if(!StatusCode.SUCCESS_URI.equals(response.getStatus().getStatusCode().getValue()))
        {
        	// Any top-level status other than Success rejects the whole response before any
        	// assertion is examined.
        	LOGG.warn("Authentication was fail froms IDP's Response");
        	throw new SAMLException("SAML status is not succes");
        }
        // check expiration
        DateTime issueInstant=response.getIssueInstant();
        // The Response IssueInstant must lie within responseSkew of now, as judged by the
        // inherited isDateTimeSkewValid.
        if(!isDateTimeSkewValid(responseSkew, issueInstant)){
        	LOGG.error("Response issue time is too old or too early");
        	throw new SAMLException("Response issue time is too old or too early");
        } 
        
        // Verify AuthnRequest
        AuthnRequest authnRequest = null;
    	// An unsolicited response without InResponseTo skips this lookup and leaves authnRequest
    	// null, which verifySubject then accepts for any InResponseTo in the confirmation data.
    	if (response.getInResponseTo() != null) {
    		// The request is fetched with remove rather than a plain read, and the response is
    		// rejected if nothing is stored under that ID.
    		authnRequest = (AuthnRequest) storage.remove(response.getInResponseTo());
			if (authnRequest == null) {
				LOGG.error("response to authnrequest message {} does not exit", response.getInResponseTo());
				throw new SAMLException("authnrequest message does not exit");
			}
			
        }
    	
        // verify Issuer
        Issuer issuer=response.getIssuer();
        if(issuer!=null){
        	// The issuer is required; verifyIssuer checks it against the context, and its value
        	// later becomes the credential's peer entity id.
        	verifyIssuer(issuer, messageContext);
        }else{
        	LOGG.error("Error in reponse format : issuer didnot exist");
        	throw new SAMLException("Error in reponse format : issuer didnot exist");
        }
       

        //Parse Assertion 
       
   		List<Assertion> assertionList=response.getAssertions();
   		List<EncryptedAssertion> encryptedAssertionList = response.getEncryptedAssertions();
		// Decrypted assertions are appended to the plain assertion list, so both kinds go through
		// the same verification loop below.
		for(EncryptedAssertion ea : encryptedAssertionList)
		{
			try {
				Assertion decryptedAssertion = messageContext.getLocalDecrypter()
						.decrypt(ea);
				assertionList.add(decryptedAssertion);
			} catch (DecryptionException e) {
				LOGG.error("Decryption of received assertion failed, assertion will be skipped");
				// Any single DecryptionException ends processing of the whole response with
				// SAMLException.
				throw new SAMLException("Decryption of received assertion failed, assertion will be skipped");
			}
		}

   		// Attributes are keyed by friendly name, so a later attribute with the same friendly name
   		// overwrites an earlier one, even across assertions.
   		Map<String,Object> attrbs=new HashMap<String,Object>();
   		Assertion subjectAssertion=null;
		// Each assertion must pass verifyAssertion before its attributes are read, and
		// subjectAssertion ends up as the last one. For example, with two assertions the NameID
		// comes from the second.
		for(Assertion assertion:assertionList){
			 verifyAssertion(assertion, authnRequest, messageContext);
			 subjectAssertion = assertion;
				
			 //get attributes
			 for(AttributeStatement attStatement:assertion.getAttributeStatements()){
				 for(Attribute att:attStatement.getAttributes()){
					int size=att.getAttributeValues().size();
					// A multi-valued attribute is stored as a List<String>, a single value as a
					// plain String, and an attribute with no values is left out. For example,
					// values a and b give [a, b], while the single value a gives "a".
					if (size > 1) {
						List<String> attrVals = new ArrayList<String>();
						for (XMLObject object : att.getAttributeValues()) {
							// Each value is read from an XSString's value; any other value is cast
							// to XSAny and its text content is used.
							attrVals.add(object instanceof XSString ? ((XSString) object).getValue() : ((XSAny) object).getTextContent());

						}
						attrbs.put(att.getFriendlyName(), attrVals);
					} else if (size > 0) {
						XMLObject any=att.getAttributeValues().get(0);
						attrbs.put(att.getFriendlyName(), any instanceof XSString ? ((XSString) any).getValue() : ((XSAny) any).getTextContent());
					}
				}
			 } 

			
		}
		
		if (subjectAssertion == null) {
			LOGG.error("Response contains no assertion");
			throw new SAMLException("Response contains no assertion");
		}
		// getSubject is non-null here because verifyAssertion throws on an assertion without a
		// subject.
		NameID nameId=subjectAssertion.getSubject().getNameID();
		String localEntityId = messageContext.getLocalEntityId();
		// The issuer was null-checked above, so the peer entity id is the response's issuer, not
		// the issuer of any assertion.
		String peerEntityId = response.getIssuer().getValue();

		SAMLCredential samlCredential = new SAMLCredential(nameId.getValue(), localEntityId, peerEntityId);
		samlCredential.setAttributes(attrbs);
        samlLogger.log("Assertion", "SUCCESS", messageContext);
  		
        return samlCredential;
		
	}
	
	/**
	 * assertion 객체를 인자로 받아서 처리한다.
	 *
	 * @param assertion : 응답객체 Assertion 객체
	 * @param authnRequest : 요청객체 AuthnRequest 객체
	 * @param context : SAMLMessage 바인딩에 사용되는 Context 객체
	 */
	protected void verifyAssertion(Assertion assertion, AuthnRequest authnRequest, SAMLMessageContext<Response, SAMLObject, NameID> context)
			throws SAMLException {

		// skew in IssueInstant of Assertion
		if (!isDateTimeSkewValid(responseSkew, assertion.getIssueInstant())) {
			LOGG.error("Users authentication credential is too old to be used");
			throw new SAMLException("Users authentication credential is too old to be used");
		}

		// check assertion's signature
		verifyAssertionSignature(assertion.getSignature(), context);

		// check Subject
		if (assertion.getSubject() != null) {
			// The subject is checked before the conditions, and a passing subject stores its
			// NameID in the context.
			verifySubject(assertion.getSubject(), authnRequest, context);

			// An audience restriction is mandatory only for assertions that carry AuthnStatements;
			// other assertions still have their time bounds and any audience restrictions checked.
			if (assertion.getAuthnStatements().size() > 0) {
				verifyAssertionConditions(assertion.getConditions(), context, true);

				for (AuthnStatement statement : assertion.getAuthnStatements()) {

					verifyAuthenticationStatement(statement, context);
				}
			} else {
				verifyAssertionConditions(assertion.getConditions(), context, false);
			}

		} else {
			LOGG.error("Assertion without subject is discarded");
			throw new SAMLException("Assertion without subject is discarded");
		}
	}


	/**
	 * AuthnStatement 객체를 receive단에서 검증한다.
	 *
	 * @param statement : 응답객체 AuthnStatement
	 * @param context : SAMLMessage 바인딩에 사용되는 Context 객체
	 */
	private void verifyAuthenticationStatement(AuthnStatement statement,
			SAMLMessageContext<Response, SAMLObject, NameID> context) throws SAMLException {

		// Check for authentication time
		if (!isDateTimeSkewValid(getMaxAuthenticationAge(), (statement.getAuthnInstant()))) {
			LOGG.error("Users authentication data is too old");
			throw new SAMLException("Users authentication data is too old");
		}

		// checking session drop time
		if (statement.getSessionNotOnOrAfter() != null) {
			// The session expiry is compared with the local clock with no skew allowance, unlike
			// the other time bounds.
			DateTime now = new DateTime();
			DateTime sessionExpiry = statement.getSessionNotOnOrAfter();

			if (sessionExpiry.isBefore(now)) {
				LOGG.error("Users authentication is expired");
				throw new SAMLException("Users authentication is expired");
			}
		}
	}

	/**
	 * signature 객체를 반아서 처리한다.
	 *
	 * @param signature : Assertion 내 signature 객체
	 * @param context : SAMLMessage 바인딩에 사용되는 Context 객체
	 */
	private void verifyAssertionSignature(Signature signature, SAMLMessageContext<Response, SAMLObject, NameID> context)
			throws SAMLException {

		SPSSODescriptor localRole = (SPSSODescriptor) context.getLocalEntityRoleMetadata();

		// A present signature is always verified through verifySignature; trust errors and
		// signature validation errors produce different SAMLException messages.
		if (signature != null) {
			try {
				verifySignature(signature, context);
			} catch (org.opensaml.xml.security.SecurityException e) {
				LOGG.error("Error checking trust relation");
				throw new SAMLException("Error checking trust relation", e);
			} catch (ValidationException e) {
				LOGG.error("Error checking digital signature");
				throw new SAMLException("Error checking digital signature", e);
			}
		} else if (localRole.getWantAssertionsSigned()) {
			// An unsigned assertion passes only when the local SP metadata has
			// WantAssertionsSigned false.
			LOGG.error("Error response was not digital signed");
			throw new SAMLException("Error response was not digital signed");
		}
	}

	/**
	 * subject 정보를 처리한다.
	 *
	 * @param subject : Assertion내 subject 객체
	 * @param authnRequest : 요청객체 AuthnRequest 객체
	 * @param context : SAMLMessage 바인딩에 사용되는 Context 객체
	 */
	protected void verifySubject(Subject subject, AuthnRequest authnRequest, 
			SAMLMessageContext<Response, SAMLObject, NameID> context) throws SAMLException {
		// The subject is accepted if any one bearer confirmation passes every check. Non-bearer
		// confirmations are ignored, and the first success stores the NameID in the context and
		// returns.
		for (SubjectConfirmation confirmation : subject.getSubjectConfirmations()) {
			if (confirmation.getMethod().equals(SubjectConfirmation.METHOD_BEARER)) {
				SubjectConfirmationData confirmData = confirmation.getSubjectConfirmationData();

				// Bearer data must exist, must have no NotBefore, and must have a NotOnOrAfter
				// that has not yet passed.
				if (confirmData != null && confirmData.getNotBefore() == null) { // NotBefore is disallowed
																					// for bearer
					if (confirmData.getNotOnOrAfter() != null) {
						// check duration time
						DateTime expiry = confirmData.getNotOnOrAfter();

						if (!expiry.isBeforeNow()) {
							// check response to
							if (authnRequest == null
									|| (confirmData.getInResponseTo() != null && confirmData.getInResponseTo().equals(authnRequest.getID()))) {
								// When a stored request was found, InResponseTo must equal its ID;
								// Recipient must then be present and name a configured consumer
								// endpoint.
								if (confirmData.getRecipient() != null) {
									// check endpoint
									try {
										// An endpoint mismatch is swallowed so the loop can try
										// the next confirmation; the method fails below only when
										// no confirmation succeeds.
										verifyEndpoint(context, confirmData.getRecipient());
										NameID nameID = subject.getNameID();
										context.setSubjectNameIdentifier(nameID);
										return;
									} catch (SAMLException e) {
										// discard confirmation if endpoint is not valid
									}
								}
							}
						}
					}
				}
			}
		}

		LOGG.error("SAML Assertion is invalid : confirm duration, response to, recepient or endpoint");
		throw new SAMLException("SAML Assertion is invalid");
	}

	/**
	 * 인자로 넘어온 Location이 유효한지 판단한다. 
	 *  
	 * @param messageContext : SAMLMessage 바인딩에 사용되는 Context 객체
	 * @param recipient : 메세지 속성에 담겨있는 recipient
	 */
	protected void verifyEndpoint(SAMLMessageContext<Response, SAMLObject, NameID> messageContext, String recipient)
			throws SAMLException {
		SPSSODescriptor localRoleMeta = (SPSSODescriptor) messageContext.getLocalEntityRoleMetadata();
		List<AssertionConsumerService> services = localRoleMeta.getAssertionConsumerServices();
		// Uses an exact string match against each AssertionConsumerService location in the local
		// SP metadata, so a location differing only by a trailing slash fails.
		for (AssertionConsumerService service : services) {
			if (service.getLocation().equals(recipient)) {
				return;
			}
		}

		LOGG.error("Error recipient location {} was different from metadata", recipient);
		throw new SAMLException("Error recipient location " + recipient + " was different from metadata");
	}
	
	/**
	 * 해당 Assertion 객체에 필요한 조건(Condition)이 유효한지 판단한다.
	 *  
	 * @param conditions : Assertion 객체내의 Conditions 속성
	 * @param context : SAMLMessage 바인딩에 사용되는 Context 객체
	 * @param mustContainAudience : audience 속성 필요여부
	 */
	protected void verifyAssertionConditions(Conditions conditions, SAMLMessageContext<Response, SAMLObject, NameID> context,
			boolean mustContainAudience) throws SAMLException {
		// With mustContainAudience set, missing Conditions or zero AudienceRestrictions fail;
		// without it, missing Conditions simply pass.
		if (mustContainAudience && (conditions == null || conditions.getAudienceRestrictions().size() == 0)) {
			LOGG.error("SAML response does not define Audience");
			throw new SAMLException("SAML response does not define Audience");
		}
		if (conditions == null)
			return;
		
		// Both bounds are widened by responseSkew seconds. For example, with a skew of 15,
		// NotBefore 12:00:10 is accepted from 11:59:55, and NotOnOrAfter 12:05:00 is rejected only
		// after 12:05:15.
		if (conditions.getNotBefore() != null && conditions.getNotBefore().minusSeconds(responseSkew).isAfterNow()) {
			LOGG.error("SAML response is not yet valid in not before {}", conditions.getNotBefore());
			throw new SAMLException("SAML response is not yet valid");
		}
		
		if (conditions.getNotOnOrAfter() != null && conditions.getNotOnOrAfter().plusSeconds(responseSkew).isBeforeNow()) {
			LOGG.error("SAML response is no longer valid");
			throw new SAMLException("SAML response is no longer valid");
		}
		
		// Every AudienceRestriction must be non-empty and must list the local entity id; one
		// matching Audience is enough for that restriction.
		for (AudienceRestriction rest : conditions.getAudienceRestrictions()) {
			if (rest.getAudiences().size() == 0) {
				LOGG.error("SAML response does not define Audience in AudienceRestriction");
				throw new SAMLException("SAML response does not define Audience in AudienceRestriction");
			}
			boolean audienceFound = false;
			for (Audience aud : rest.getAudiences()) {
				if (context.getLocalEntityId().equals(aud.getAudienceURI())) {
					audienceFound = true;
					break;
				}
			}
			if (!audienceFound) {
				LOGG.error("SAML response is not intended for this Audience");
				throw new SAMLException("SAML response is not intended for this Audience");
			}
		}
	}
}
