/*
 * Assembles the core sign-in services inside a fresh EmbeddedFramework. The constructor first
 * makes TestedBundle answer with the system bundle. It then configures the bundle configuration,
 * builds CoreModule behind a ModuleManager proxy and registers the services, creating the session
 * manager only after its dependencies are registered. The static session, request and proxy
 * helpers build the sessions, servlet requests and interface proxies the tests pass around. close
 * clears TestedBundle and stops the framework.
 */
package de.solnotor.bpc.test;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreBundleConfigurationImpl;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.EventManagerImpl;
import de.solnotor.bpc.core.auth.ClientSessionManagerImpl;
import de.solnotor.bpc.core.auth.CsrfTokenService;
import de.solnotor.bpc.core.auth.IpPinningService;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.BundleContext;

/**
 * The sign-in services of the core bundle in an embedded OSGi framework, as the Blueprint joins
 * them: event manager, error responses, bundle configuration, the core module (its identity
 * provider set by the test), the client session manager and the CSRF and IP pinning services.
 */
public final class AuthServices implements AutoCloseable {

    public final EmbeddedFramework framework;
    public final BundleContext context;
    public final ClientSessionManagerImpl sessions;
    public final CoreModule coreModule;

    public AuthServices() throws Exception {
        framework = new EmbeddedFramework();
        context = framework.getBundleContext();
        // Set before any core class is constructed, so their FrameworkUtil.getBundle lookups find
        // the system bundle.
        TestedBundle.set(context.getBundle());
        CoreBundleConfigurationImpl configuration = new CoreBundleConfigurationImpl(context);
        // Only serverUUID is supplied to the configuration.
        configuration.updated(new Hashtable<>(Map.of("serverUUID", "server-1")));
        // The one-element array lets the proxy return a CoreModule that is created afterwards with
        // that same proxy. Any getModule* call returns it, and every other method returns null.
        CoreModule[] core = new CoreModule[1];
        ModuleManager moduleManager = proxy(ModuleManager.class, (p, method, args) -> method.getName().startsWith("getModule") ? core[0] : null);
        core[0] = new CoreModule(moduleManager, context.getBundle());
        coreModule = core[0];
        context.registerService(EventManager.class, new EventManagerImpl(context), null);
        context.registerService(ErrorResponseService.class, new ErrorResponseServiceImpl(context), null);
        context.registerService(CoreBundleConfiguration.class, configuration, null);
        context.registerService(ModuleManager.class, moduleManager, null);
        // Created after the event manager, error responses, configuration and module manager are
        // registered in the context.
        sessions = new ClientSessionManagerImpl(context, moduleManager, configuration);
        context.registerService(ClientSessionManager.class, sessions, null);
        context.registerService(CsrfTokenService.class, new CsrfTokenService(), null);
        context.registerService(IpPinningService.class, new IpPinningService(configuration), null);
    }

    /** Makes the identity provider the core module's (as its refresh does from the configuration). */
    public void useIdentityProvider(IdentityProvider identityProvider) throws ReflectiveOperationException {
        // Reflection sets the private field directly and fails with NoSuchFieldException if
        // CoreModule renames it.
        Field field = CoreModule.class.getDeclaredField("identityProvider");
        field.setAccessible(true);
        field.set(coreModule, identityProvider);
    }

    @Override
    public void close() throws Exception {
        // Cleared before stopping, so later lookups of core classes find no bundle.
        TestedBundle.set(null);
        framework.close();
    }

    /** A session expiring at the given time, with roles and rights (names starting with "right:"). */
    public static UserSession session(String id, Date expiration, String... rolesAndRights) {
        List<Role> roles = Arrays.stream(rolesAndRights).filter(n -> !n.startsWith("right:")).map(RolesFactory::getRole).collect(Collectors.toList());
        // substring(6) removes the "right:" prefix, so "right:DELETE_SESSIONS" becomes right
        // DELETE_SESSIONS; any other name is a role.
        List<Right> rights = Arrays.stream(rolesAndRights).filter(n -> n.startsWith("right:")).map(n -> RightFactory.getRight(n.substring(6)))
                .collect(Collectors.toList());
        return UserSessionImpl.UserSessionImplBuilder.newInstance().withSessionId(id).withLoginName("user-" + id)
                .withExpirationDate(expiration).withRoles(roles).withRights(rights).build();
    }

    /** A request from the address with the session cookie (null for none) and headers (name, value pairs). */
    public static HttpServletRequest request(String method, String remoteAddress, String sessionId, String... headers) {
        Map<String, String> headerMap = new java.util.HashMap<>();
        // Headers come as name and value pairs, with a later equal name overwriting an earlier
        // one.
        for (int i = 0; i < headers.length; i += 2) {
            headerMap.put(headers[i], headers[i + 1]);
        }
        return proxy(HttpServletRequest.class, (p, m, args) -> switch (m.getName()) {
            case "getMethod" -> method;
            case "getRemoteAddr" -> remoteAddress;
            // The session id travels in cookie BPC_J_S; with a null id the request has no cookies
            // at all.
            case "getCookies" -> sessionId == null ? null : new Cookie[] {new Cookie("BPC_J_S", sessionId)};
            case "getHeader" -> headerMap.get(args[0]);
            case "getRequestURI" -> "/cxf/bpc-core/test";
            // getHeader answers only the given headers, and every unlisted method returns null.
            default -> null;
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A single-interface proxy made with the test class loader.
        return (T) Proxy.newProxyInstance(AuthServices.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
