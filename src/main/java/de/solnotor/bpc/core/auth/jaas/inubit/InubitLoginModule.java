/*
 * Authenticates users against a remote REST endpoint whose base URL comes from the current
 * identity provider configuration. initialize builds the shared URI builder. login gathers user,
 * password and tenant through callbacks and POSTs them as JSON with action=login. It turns the
 * returned user name, roles, organisations and rights into principals and stores the returned
 * session id as a SessionToken private credential. logout reuses the same builder with
 * action=logout and that session id, so initialize must run first and logout depends on the state
 * a successful login left behind.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.auth.jaas.SessionToken;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.jaas.RightPrincipal;
import de.solnotor.bpc.core.auth.jaas.TenantCallback;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.util.JsonUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.AbstractKarafLoginModule;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class InubitLoginModule extends AbstractKarafLoginModule {

    private final static Logger LOGGER = LogManager.getLogger(InubitLoginModule.class);
    /**
     * Shared by login and logout, which mutate it in place with replaceQueryParam, so each call
     * overwrites the action value instead of adding another.
     */
    private UriBuilder uriBuilder;
    /**
     * Empty until a login succeeds; the SessionToken created in login reads this field on every
     * get(), so it always returns the current value.
     */
    private String sessionId = "";

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        // sharedState is not forwarded; the superclass receives only the subject, the handler and
        // the options.
        super.initialize(subject, callbackHandler, options);
        LOGGER.debug("initialize");
        try {
            // The bundle that loaded this class supplies the context used to find the identity
            // provider configuration.
            BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
            IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);
            String url = idpConfiguration.getInubitUrl();

            // Every request built from here carries interfaceVersion=2.0.0 in addition to the
            // per-call action parameter.
            uriBuilder = UriBuilder.fromPath(url).queryParam("interfaceVersion", "2.0.0");
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException ex) {
            // initialize cannot throw checked exceptions, so configuration lookup failures surface
            // unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean login() throws LoginException {
        // The callback order fixes the indexes that the casts below rely on: 0 is the name, 1 the
        // password and 2 the tenant.
        Callback[] callbacks = new Callback[3];
        LOGGER.debug("login");

        callbacks[0] = new NameCallback("Username: ");
        callbacks[1] = new PasswordCallback("Password: ", false);
        callbacks[2] = new TenantCallback();

        try {
            callbackHandler.handle(callbacks);
        } catch (Exception e) {
            // Any handler failure, including an unsupported callback, is reduced to a
            // LoginException carrying only the original message.
            throw new LoginException(e.getMessage());
        }

        user = ((NameCallback) callbacks[0]).getName();
        char[] tmpPassword = ((PasswordCallback) callbacks[1]).getPassword();
        // A handler that leaves the password unset results in an empty password string being sent.
        if (tmpPassword == null) {
            tmpPassword = new char[0];
        }
        String password = new String(tmpPassword);
        String tenant = ((TenantCallback) callbacks[2]).getTenant();

        Response response = null;
        LoginResponse loginResponse = null;

        Client client = null;

        try {

            client = RestWebServiceClientFactory.newClient(false);
            Map<String, String> postData = new HashMap<>();
            postData.put("username", user);
            postData.put("password", password);
            postData.put("tenant", tenant);
            uriBuilder.replaceQueryParam("action", "login");
            // The logged URI shows only the query parameters; the password travels in the request
            // body.
            LOGGER.info("Logging in to inubit at: " + uriBuilder.toTemplate());

            // Jackson is registered so that readEntity below can map the JSON reply onto
            // LoginResponse.
            response = client.register(JacksonJsonProvider.class).target(uriBuilder).request(MediaType.APPLICATION_JSON_TYPE).post(Entity.entity(JsonUtil.getInstance().convertPojoToJsonString(postData), MediaType.APPLICATION_JSON_TYPE));

            // Only exactly 200 is accepted, so other success codes such as 204 also fail the
            // login.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                String msg = "Login status is not the expected OK:" + response.getStatus();
                LOGGER.info(msg);
                // This is thrown inside the try, so the catch below logs it and rethrows a new
                // LoginException with the same message.
                throw new LoginException(msg);
            }

            loginResponse = response.readEntity(LoginResponse.class);

        } catch (Exception e) {
            LOGGER.warn("Exception caught", e);
            throw new LoginException(e.getLocalizedMessage());
        } finally {
            // The client is closed after the entity has been read.
            if (client != null) {
                client.close();
            }
        }

        // The user principal takes the name returned by the server, not the name the user typed.
        principals = new HashSet<>();
        principals.add(new UserPrincipal(loginResponse.getUserName()));
        for (String role : loginResponse.getData().getRoles()) {
            principals.add(new RolePrincipal(role));
        }
        for (String organisation : loginResponse.getData().getOrganisations()) {
            principals.add(new GroupPrincipal(organisation));
        }
        for (String right : loginResponse.getData().getRights()) {
            principals.add(new RightPrincipal(right));
        }

        sessionId = loginResponse.getSessionId();
        // The credential is added to the subject at once, during login itself.
        subject.getPrivateCredentials().add(new SessionToken() {
            @Override
            public String get() {
                return sessionId;
            }
        });

        succeeded = true;
        return true;

    }

    @Override
    public boolean abort() {
        LOGGER.debug("abort");
        clear();
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        LOGGER.debug("logout");

        // The session id comes from the most recent successful login; before any login it is still
        // the empty string.
        uriBuilder.replaceQueryParam("action", "logout");
        uriBuilder.replaceQueryParam("sessionId", sessionId);

        Client client = null;

        try {

            client = RestWebServiceClientFactory.newClient(false);
            LOGGER.info("Logout to inubit at: " + uriBuilder.toTemplate());
            // The response is neither read nor status-checked, so only an exception makes logout
            // fail.
            client.register(JacksonJsonProvider.class).target(uriBuilder).request(MediaType.APPLICATION_JSON_TYPE).get();

        } catch (Exception e) {
            LOGGER.warn("Exception caught", e);
            throw new LoginException(e.getLocalizedMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }

        // Only this module's principals are removed; the SessionToken credential stays in the
        // subject's private credentials.
        subject.getPrincipals().removeAll(principals);
        principals.clear();
        return true;
    }
}
