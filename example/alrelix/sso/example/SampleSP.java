package alrelix.sso.example;

import alrelix.sso.saml.context.SAMLCredential;
import alrelix.sso.saml.metadata.MetadataManager;
import alrelix.sso.saml.storage.SAMLMessageStorage;
import alrelix.sso.sp.context.SPSAMLContextProvider;
import alrelix.sso.sp.metadata.SPBeanMetadataProvider;
import alrelix.sso.sp.profile.AssertionConsumerProfileImpl;
import alrelix.sso.sp.profile.AuthnRequestProfileImpl;
import alrelix.sso.stubs.IdPStandIn;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 예제 web application: Jetty 위에서 SP (/sp/login, /sp/acs, /sp/metadata) 와 IdP stand-in (/idp/sso) 을 띄운다.
 */
public class SampleSP extends HttpServlet {

	/**
	 * Spring context. Beans are fetched from it on every request rather than held in fields.
	 */
	private final ApplicationContext context;

	public SampleSP(ApplicationContext context) {
		this.context = context;
	}

	public static void main(String[] args) throws Exception {
		ApplicationContext context = new AnnotationConfigApplicationContext(SampleSPConfig.class);
		// The SESSIONS option enables HttpSession, which SAMLMessageStorage needs to keep sent
		// requests between /login and /acs.
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addServlet(new ServletHolder(new SampleSP(context)), "/sp/*");
		handler.addServlet(new ServletHolder(new IdPStandIn(context.getBean(MetadataManager.class))), "/idp/sso");
		// Integer.getInteger reads the system property "port", so -Dport=9090 binds
		// localhost:9090. Without the property it binds port 8080.
		Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("port", 8080)));
		server.setHandler(handler);
		server.start();
		// Blocks main until the server stops.
		server.join();
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		SPSAMLContextProvider contextProvider = context.getBean(SPSAMLContextProvider.class);
		// getSession() creates the session if the browser has none yet.
		SAMLMessageStorage storage = new SAMLMessageStorage(request.getSession());
		try {
			// For a request to plain "/sp", getPathInfo() is null. String.valueOf turns it into
			// "null", which falls to the 404 branch instead of throwing in the switch.
			switch (String.valueOf(request.getPathInfo())) {
			case "/login":
				context.getBean(AuthnRequestProfileImpl.class).sendAuthenticationRequest(contextProvider.getMessageContext(request, response), storage);
				break;
			case "/acs":
				SAMLCredential credential = context.getBean(AssertionConsumerProfileImpl.class)
						.processAssertionResponse(contextProvider.getMessageContext(request, response), storage);
				response.setContentType("text/plain;charset=UTF-8");
				PrintWriter out = response.getWriter();
				out.println(credential.getNameId());
				// Each value is printed through string concatenation, so a multi-valued attribute
				// prints as a List, for example role=[admin, staff].
				credential.getAttributes().forEach((name, value) -> out.println(name + "=" + value));
				break;
			case "/metadata":
				XMLObject entityDescriptor = context.getBean(SPBeanMetadataProvider.class).getMetadata();
				response.setContentType("application/samlmetadata+xml");
				// The EntityDescriptor is first marshalled to a DOM element, then serialized to
				// text.
				response.getWriter().print(XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(entityDescriptor).marshall(entityDescriptor)));
				break;
			default:
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (SAMLException e) {
			// SAML validation failures become 401 with the exception message as the reason.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
		} catch (Exception e) {
			// Decoding, metadata and I/O failures surface as a servlet error.
			throw new ServletException(e);
		}
	}
}
