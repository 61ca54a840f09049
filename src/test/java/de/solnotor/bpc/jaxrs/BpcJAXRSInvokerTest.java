/*
 * Drives BpcJAXRSInvoker through hand-built CXF exchanges against one AuthServices instance that
 * is started once for the whole class. At startup the invoker's onStartup runs, and then three
 * sessions are added: admin with a role, deleter with a right, and plain with neither. All three
 * are pinned to 10.0.0.1. Each invoke call puts a proxied servlet request, an endpoint proxy and
 * the operation of the named Resource method into an exchange. It then reduces the invoker's
 * answer to a comparable string. The tests share these sessions and read them through real core
 * services.
 */
package de.solnotor.bpc.jaxrs;

import static de.solnotor.bpc.test.AuthServices.request;
import static de.solnotor.bpc.test.AuthServices.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IpPinningService;
import de.solnotor.bpc.core.auth.UserIdentification;
import de.solnotor.bpc.test.AuthServices;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.jaxrs.model.ClassResourceInfo;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.jaxrs.provider.ServerProviderFactory;
import org.apache.cxf.jaxrs.utils.ResourceUtils;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageContentsList;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The checks BpcJAXRSInvoker makes before a resource method runs, with the real session manager,
 * CSRF and IP pinning services: the session, the role, the right, role-or-right, the CSRF token of
 * changing requests and the client address the session is pinned to.
 */
class BpcJAXRSInvokerTest {

    /**
     * One hour (3,600,000 ms) after class loading, so no session expires while the tests run.
     */
    private static final Date LATER = new Date(System.currentTimeMillis() + 3_600_000);

    /**
     * Built once by CXF from Resource; invoke finds each operation in its method dispatcher by the
     * Java method.
     */
    private static final ClassResourceInfo RESOURCE = ResourceUtils.createClassResourceInfo(Resource.class, Resource.class, true, true);

    private static AuthServices services;
    private static BpcJAXRSInvoker invoker;
    /**
     * The CSRF token held by session plain, read at startup; the CSRF test sends it as the valid
     * X-Csrf-Token.
     */
    private static String csrfToken;

    /** The guarded resource methods. */
    @Path("/")
    public static class Resource {
        @BpcUserSessionRequired
        @GET
        public String session() {
            return "called";
        }

        @BpcRoleRequired(role = "USER_ADMIN", message = "role missing")
        @GET
        public String role() {
            return "called";
        }

        @BpcRightRequired(right = "DELETE_SESSIONS", message = "right missing")
        @GET
        public String right() {
            return "called";
        }

        @BpcRoleOrRightRequired(role = "USER_ADMIN", right = "DELETE_SESSIONS", message = "neither")
        @GET
        public String roleOrRight() {
            return "called";
        }

        /**
         * Carries no session annotation, so a request without a cookie still reaches it; only a
         * present session is compared with its pinned address.
         */
        @BpcEndpoint
        @GET
        public String pinned() {
            return "called";
        }

        /**
         * Needs a session but skips the address comparison, which shows the two checks are
         * separate.
         */
        @BpcEndpoint(skipIpPinningCheck = true)
        @BpcUserSessionRequired
        @GET
        public String unpinned() {
            return "called";
        }
    }

    @BeforeAll
    static void start() throws Exception {
        services = new AuthServices();
        // The invoker gets the embedded framework's context, where AuthServices registered the
        // session, CSRF and pinning services.
        invoker = new BpcJAXRSInvoker(services.context);
        invoker.onStartup();
        add("admin", session("admin", LATER, "USER_ADMIN"));
        add("deleter", session("deleter", LATER, "right:DELETE_SESSIONS"));
        add("plain", session("plain", LATER));
        // Read through the session manager the way a GET from the pinned address with plain's
        // cookie finds the session.
        csrfToken = (String) services.sessions.getUserSession(request("GET", "10.0.0.1", "plain")).getCustomData().get(CoreModule.CSRF_TOKEN_NAME);
    }

    private static void add(String id, UserSession session) {
        session.getSensitiveCustomData().put(IpPinningService.USER_IDENTIFICATION_KEY, new UserIdentification(request("POST", "10.0.0.1", null), null));
        services.sessions.addSession(id, session);
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts the invoker down before the framework holding its services is closed.
        invoker.onShutdown();
        services.close();
    }

    /** The resource method's result, or the status and error name of the answer instead. */
    private static String invoke(String method, HttpServletRequest request) throws Exception {
        Message in = new MessageImpl();
        // The servlet request goes under the key CXF uses for it, which is where the invoker finds
        // the method, cookie, headers and address.
        in.put("HTTP.REQUEST", request);
        Exchange exchange = new ExchangeImpl();
        exchange.setInMessage(in);
        // the server endpoint as far as the CXF invoker reads it
        Map<String, Object> endpoint = new HashMap<>(Map.of(ServerProviderFactory.class.getName(), ServerProviderFactory.getInstance()));
        // Every method declared by Map is forwarded to the map, so reading the
        // ServerProviderFactory entry works, and every other Endpoint method returns null.
        exchange.put(Endpoint.class, AuthServices.proxy(Endpoint.class, (p, m, args) ->
                m.getDeclaringClass() == Map.class ? m.invoke(endpoint, args) : null));
        // getMethod throws NoSuchMethodException for a name Resource lacks; all resource methods
        // take no parameters.
        exchange.put(OperationResourceInfo.class, RESOURCE.getMethodDispatcher().getOperationResourceInfo(Resource.class.getMethod(method)));
        // The parameter list is empty. Element 0 is the method's result, or the Response the
        // invoker returned when a check refused the call.
        Object result = ((MessageContentsList) invoker.invoke(exchange, new MessageContentsList(), new Resource())).get(0);
        if (result instanceof Response response) {
            String cookie = response.getHeaderString("Set-Cookie");
            // The entity is read as a map whose "error" map holds "name"; a Set-Cookie header adds
            // a suffix, giving for example "401 AUTHENTICATION_IP_PINNING_CHECK_FAILED deleting
            // the cookie".
            return response.getStatus() + " " + ((Map<?, ?>) ((Map<?, ?>) response.getEntity()).get("error")).get("name") + (cookie == null ? "" : " deleting the cookie");
        }
        return String.valueOf(result);
    }

    @Test
    void sessionRoleAndRightAreRequiredAsAnnotated() throws Exception {
        assertEquals("401 AUTHENTICATION_UNAUTHORIZED", invoke("session", request("GET", "10.0.0.1", null)));
        // An unknown session id is refused the same way as a missing cookie.
        assertEquals("401 AUTHENTICATION_UNAUTHORIZED", invoke("session", request("GET", "10.0.0.1", "unknown")));
        assertEquals("called", invoke("session", request("GET", "10.0.0.1", "plain")));

        // deleter holds only the right, so the role check refuses it with 403 even though its
        // session is valid.
        assertEquals("403 AUTHENTICATION_ROLE_CHECK_FAILED", invoke("role", request("GET", "10.0.0.1", "deleter")));
        assertEquals("called", invoke("role", request("GET", "10.0.0.1", "admin")));
        assertEquals("403 AUTHENTICATION_RIGHT_CHECK_FAILED", invoke("right", request("GET", "10.0.0.1", "admin")));
        assertEquals("called", invoke("right", request("GET", "10.0.0.1", "deleter")));

        // When neither role nor right is held, the refusal names the right check.
        assertEquals("403 AUTHENTICATION_RIGHT_CHECK_FAILED", invoke("roleOrRight", request("GET", "10.0.0.1", "plain")));
        assertEquals("called", invoke("roleOrRight", request("GET", "10.0.0.1", "admin")));
        assertEquals("called", invoke("roleOrRight", request("GET", "10.0.0.1", "deleter")));
    }

    @Test
    void changingRequestsNeedTheCsrfTokenOfTheSession() throws Exception {
        assertEquals("called", invoke("session", request("GET", "10.0.0.1", "plain")));
        // A valid session alone is not enough for POST: without the header the CSRF check fails,
        // while GET needs no token.
        assertEquals("401 AUTHENTICATION_CSRF_TOKEN_CHECK_FAILED", invoke("session", request("POST", "10.0.0.1", "plain")));
        assertEquals("401 AUTHENTICATION_CSRF_TOKEN_CHECK_FAILED", invoke("session", request("DELETE", "10.0.0.1", "plain", "X-Csrf-Token", "guessed")));
        assertEquals("called", invoke("session", request("DELETE", "10.0.0.1", "plain", "X-Csrf-Token", csrfToken)));
        // admin holds the role, but a PUT without a token is still refused for CSRF, so that check
        // also applies to role-or-right methods.
        assertTrue(invoke("roleOrRight", request("PUT", "10.0.0.1", "admin")).contains("CSRF"), "also with role or right");
    }

    @Test
    void sessionIsPinnedToItsClientAddressUnlessTheEndpointSkipsIt() throws Exception {
        assertEquals("called", invoke("pinned", request("GET", "10.0.0.1", "plain")));
        assertEquals("401 AUTHENTICATION_IP_PINNING_CHECK_FAILED deleting the cookie", invoke("pinned", request("GET", "10.0.0.2", "plain")));
        assertEquals("401 AUTHENTICATION_IP_PINNING_CHECK_FAILED deleting the cookie", invoke("session", request("GET", "10.0.0.2", "plain")));
        assertEquals("called", invoke("unpinned", request("GET", "10.0.0.2", "plain")));
        assertEquals("called", invoke("pinned", request("GET", "10.0.0.2", null)), "no session, nothing to pin");
    }
}
