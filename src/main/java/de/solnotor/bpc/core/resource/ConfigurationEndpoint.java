/*
 * Serves the configuration REST resource. It reads the whole configuration or a single module or
 * instance configuration, writes, creates and deletes settings and instances, and offers helpers
 * for ID and API key generation, JSON schema lookup and connection tests. onStartup opens one
 * BpcServicesTracker per OSGi service type the handlers use, and the handlers fetch services from
 * those trackers per request, so onStartup must run before any request is served. Write and delete
 * paths mostly follow one order: resolve the module, check the session's rights, snapshot the
 * configuration index through the core module if required, apply the change, write a user audit
 * entry, then broadcast an event. Every HTTP handler catches any exception and turns it into an
 * error response localized from the request headers.
 */
package de.solnotor.bpc.core.resource;

import static de.solnotor.bpc.util.MapUtil.mapOf;
import static de.solnotor.bpc.util.SetUtil.setOf;
import static java.util.Collections.singletonList;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleConfigurationNotFoundException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.deployment.DeploymentInitiatorImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.SettingNotFoundException;
import de.solnotor.bpc.core.resource.response.MaskPasswords;
import de.solnotor.bpc.core.resource.response.UserSessionBasedGlobalConfigImpl;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleConfigImpl;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleInstanceConfigImpl;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.module.simple.SimpleSettingSerializer;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * JAX-RS resource mounted under "configuration". Its only instance state is the bundle context and
 * the trackers, so concurrent requests share nothing else held by this class.
 */
@Path("configuration")
@Tag(name = "Configuration API", description = "These are the configuration endpoints.")
public class ConfigurationEndpoint {

  private static final Logger LOGGER = LogManager.getLogger(ConfigurationEndpoint.class);

  /**
   * Handed in at construction and used only to open the service trackers in onStartup.
   */
  private final BundleContext bundleContext;

  /**
   * Each tracker field stays null until onStartup assigns it. Handlers call getService() on a
   * tracker for every request instead of keeping the service object in a field.
   */
  private BpcServicesTracker<ModuleManager> moduleManagerTracker;
  private BpcServicesTracker<EventManager> eventManagerTracker;
  private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
  private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
  private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
  private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
  private BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;

  /**
   * Only stores the context and creates no tracker, so the instance cannot serve requests until
   * onStartup has run.
   */
  public ConfigurationEndpoint(BundleContext bundleContext) {
    LOGGER.info("ConfigurationEndpoint bundleContext=" + bundleContext);
    this.bundleContext = bundleContext;
  }

  /**
   * Opens the seven trackers, one per service type the handlers need. It must be called before the
   * resource serves requests, because every handler that uses a service dereferences one of these
   * fields.
   */
  public void onStartup() {
    LOGGER.info("onStartup");

    moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    coreBundleConfigurationTracker =
        new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    errorResponseServiceTracker =
        new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    openSearchBpcPluginManagerTracker =
        new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
    coreBundleServiceTracker = new BpcServicesTracker<>(bundleContext, CoreBundleService.class);
  }

  /**
   * Counterpart of onStartup: it passes this resource to BpcServicesTracker.stopAll and leaves the
   * tracker fields assigned.
   */
  public void onShutdown() {
    LOGGER.info("onShutdown");
    BpcServicesTracker.stopAll(this);
  }

  /**
   * Typed entry points used by the GET handlers. All three delegate to
   * _serializeWithSpecialMapper, so any change to how settings are rendered belongs in that
   * method.
   */
  private String serializeGlobalConfig(
      GlobalConfig globalConfig,
      UserSession userSession,
      ModuleManager moduleManager)
      throws JsonProcessingException {
    return _serializeWithSpecialMapper(globalConfig, userSession, moduleManager);
  }

  private String serializeModuleConfig(
      UserSessionBasedModuleConfigImpl moduleConfig,
      UserSession userSession,
      ModuleManager moduleManager)
      throws JsonProcessingException {
    return _serializeWithSpecialMapper(moduleConfig, userSession, moduleManager);
  }

  private String serializeModuleInstanceConfig(
      UserSessionBasedModuleInstanceConfigImpl moduleInstanceConfig,
      UserSession userSession,
      ModuleManager moduleManager)
      throws JsonProcessingException {
    return _serializeWithSpecialMapper(moduleInstanceConfig, userSession, moduleManager);
  }

  /**
   * Serializes any configuration view to a JSON string. The mapper is created fresh on each call,
   * so configuration set for one request's session never carries over to another request.
   */
  private String _serializeWithSpecialMapper(
      Object objectToSerialize, UserSession userSession, ModuleManager moduleManager)
      throws JsonProcessingException {

    // own object mapper, as the settings are serialized depending on the user session and the
    // module manager
    ObjectMapper mapper = ObjectMapperPool.createCustomizedObjectMapper();
    // setConfig has to come before writeValueAsString. Serializing first would use the pool's
    // default configuration and skip SimpleSettingSerializer's session-dependent rules.
    mapper.setConfig(
        SimpleSettingSerializer.getSerializationConfig(mapper, userSession, moduleManager));

    // A JsonProcessingException propagates to the calling handler, whose catch block turns it into
    // an error response.
    return mapper.writeValueAsString(objectToSerialize);
  }

  /**
   * Builds the full configuration view. Metadata and default configurations are embedded only for
   * a session with the bpcadmin role, or when CoreModule recognizes the request as coming from
   * another BPC server. Storage service data needs a session and a request that
   * DeploymentInitiatorImpl identifies. Example: a plain user without such headers gets all three
   * flags false; a bpcadmin without deployment headers gets the first two true and the third
   * false.
   */
  @OperationDescription(
      summary = "Get a complete version of the BPC configuration.",
      description =
          """
            Get a complete version of the BPC configuration.

            It will contain all modules, instances and their settings, but restricted to the rights the user has.

            Every module provides the default configuration of itself and for instances.

            Additionally, some metadata like the model version and infos about the used `bpc-configuration` index is provided.

            [source,json]
            ----
            {
               "metadata": {
                 "modelVersion": {current model version},
                 "fromIndex": { settings and mappings of the bpc-configuration index }
               },
               "modules": [
                 {
                     "moduleId": "{id of the module}",
                     "moduleName": "{name of the module}",
                     "settings": [ ... ],
                     "instances": [ ... ],
                     "defaultConfiguration": [ ... ],
                     "instancesDefaultConfiguration": [ ... ]
                 },
                 ...
               ]
            }
            ----
            """)
  @ReturnDescription("The requested data as JSON")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  public Response getConfiguration(
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("getConfiguration");

    try {

      // All four services are resolved up front from their trackers. Any exception they raise ends
      // in the catch block before anything is serialized.
      ModuleManager moduleManager = moduleManagerTracker.getService();
      CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
      OpenSearchService oss = openSearchServiceTracker.getService();
      OpenSearchBpcPluginManager openSearchBpcPluginManager =
          openSearchBpcPluginManagerTracker.getService();

      // Index information for the bpc-configuration alias, handed to the configuration view along
      // with the manager and session.
      BpcIndexInfo fromIndex = oss.getBpcIndexInfoUsingIndexAlias("bpc-configuration");

      // This flag and the next are computed from the same expression, so here they are always
      // equal. The null check on userSession keeps hasRole from being called on an absent session.
      boolean embedMetadata =
          (userSession != null && userSession.hasRole("bpcadmin"))
              || CoreModule.isRequestFromOtherBpcServer(
                  hh, coreBundleConfiguration, openSearchBpcPluginManager);

      boolean embedDefaultConfigurations =
          (userSession != null && userSession.hasRole("bpcadmin"))
              || CoreModule.isRequestFromOtherBpcServer(
                  hh, coreBundleConfiguration, openSearchBpcPluginManager);

      // Unlike the two flags above, the bpcadmin role plays no part here: only the session's
      // presence and the deployment initiator check count.
      boolean embedStorageServiceData =
          (userSession != null) && DeploymentInitiatorImpl.isRequestFromDeploymentInitiator(hh);

      // Positional boolean flags. Only the fourth, sixth and seventh depend on the request.
      // Compared with getCompactConfiguration's call, the third flag is false here instead of
      // true, the fifth is true instead of false, and the last two vary instead of being fixed to
      // false.
      GlobalConfig globalConfig =
          new UserSessionBasedGlobalConfigImpl(
              moduleManager,
              fromIndex,
              userSession,
              true,
              false,
              false,
              embedMetadata,
              true,
              embedDefaultConfigurations,
              embedStorageServiceData);

      // The entity is the JSON string produced by the session-aware mapper, not the GlobalConfig
      // object itself.
      return Response.ok(serializeGlobalConfig(globalConfig, userSession, moduleManager)).build();
    } catch (Exception ex) {
      LOGGER.error("Get configuration failed.", ex);
      // Shared error path: any exception, including a checked one from serialization, becomes an
      // ErrorResponse. Its language comes from the request headers, and the error response service
      // is obtained through its tracker.
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Same flow as getConfiguration, but narrower. Metadata depends only on the bpcadmin role, no
   * other-server or deployment initiator check is made, and default configurations and storage
   * service data are never embedded. That is why CoreBundleConfiguration and the plugin manager
   * are not fetched here.
   */
  @OperationDescription(
      summary = "Get a compact version of the BPC configuration.",
      description =
          """
            Get a compact version of the BPC configuration.

            It will contain all modules, instances and their settings, but restricted to the rights the user has.
            And it will return only the settings were the `_mandatoryForFrontend` flag is set to `true`.

            Additionally, the metadata about the model version is provided.

            [source,json]
            ----
            {
               "metadata": {
                 "modelVersion": {current model version}
               },
               "modules": [
                 {
                     "moduleId": "{id of the module}",
                     "moduleName": "{name of the module}",
                     "settings": [ ... ],
                     "instances": [ ... ]
                 },
                 ...
               ]
            }
            ----
            """)
  @ReturnDescription("The requested data as JSON")
  @GET
  @Path("/compact")
  @Produces(MediaType.APPLICATION_JSON)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  public Response getCompactConfiguration(@Context UserSession userSession,
                                          @Context HttpHeaders hh) {
    LOGGER.info("getCompactConfiguration");

    try {

      ModuleManager moduleManager = moduleManagerTracker.getService();
      OpenSearchService oss = openSearchServiceTracker.getService();

      BpcIndexInfo fromIndex = oss.getBpcIndexInfoUsingIndexAlias("bpc-configuration");

      boolean embedMetadata = userSession != null && userSession.hasRole("bpcadmin");

      GlobalConfig globalConfig =
          new UserSessionBasedGlobalConfigImpl(
              moduleManager,
              fromIndex,
              userSession,
              true,
              false,
              true,
              embedMetadata,
              false,
              false,
              false
          );

      return Response.ok(serializeGlobalConfig(globalConfig, userSession, moduleManager)).build();
    } catch (Exception ex) {
      LOGGER.error("Get configuration failed.", ex);
      return ErrorResponse.forException(ex)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("/init")
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @BpcEndpoint
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  @OperationDescription(
      summary = "Get the base BPC configuration to initialize the frontend.",
      description = "Get the base BPC configuration to initialize the frontend.")
  @ReturnDescription("The requested data as JSON.")
  public Response getInitConfiguration(
      @Context HttpHeaders hh,
      @Context HttpServletRequest req) {
    LOGGER.info("getInitConfiguration");

    try {
      // The module registered as _core is cast to CoreModule. If it is of another type, the
      // ClassCastException is caught and answered as an error response.
      CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
      ModuleConfiguration coreModuleConfig = coreModule.getConfiguration();

      CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
      CoreBundleService coreBundleService = coreBundleServiceTracker.getService();

      // Key order in the JSON follows the HashMap, not the order of the put calls below, so
      // clients must read the values by key name.
      Map<String, Object> settingMap = new HashMap<>();

      // Boolean entries are read with asBoolean and text entries with asString, so the JSON type
      // of each key is fixed by the call used here, whatever the stored setting holds.
      settingMap.put("themes_available", coreBundleService.getThemeBundles());
      settingMap.put(
          "login_showTenant",
          coreModuleConfig.getSettingValue("login_showTenant").asBoolean(true));
      settingMap.put(
          "login_tenantDefaultValue",
          coreModuleConfig.getSettingValue("login_tenantDefaultValue").asString(null));
      settingMap.put("theme_name", coreModuleConfig.getSettingValue("theme_name").asString(null));
      settingMap.put(
          "login_welcomeMsg", coreModuleConfig.getSettingValue("login_welcomeMsg").asString(null));
      settingMap.put(
          "welcomeNotification",
          coreModuleConfig.getSettingValue("welcomeNotification").asString(null));
      settingMap.put("login_title", coreModuleConfig.getSettingValue("login_title").asString(null));
      settingMap.put(
          "login_showReset", coreModuleConfig.getSettingValue("login_showReset").asBoolean(false));
      settingMap.put("browser_title", coreModuleConfig.getSettingValue("browser_title").asString(null));
      // These four entries come from the bundle configuration rather than from core module
      // settings, so editing the _core module's settings does not change them.
      settingMap.put("core_name", coreBundleConfiguration.getBpcName());
      settingMap.put("maintenanceMode_enabled", coreBundleConfiguration.isMaintenanceModeEnabled());
      settingMap.put(
          "maintenanceMode_message", coreBundleConfiguration.getMaintenanceModeMessage());
      settingMap.put("bpc_cookie_name", coreBundleConfiguration.getCookieName());
      settingMap.put(
          "login_defaultLanguage",
          coreModuleConfig.getSettingValue("login_defaultLanguage").asString(null));
      settingMap.put(
          "login_showLanguageSelector",
          coreModuleConfig.getSettingValue("login_showLanguageSelector").asBoolean(true));
      settingMap.put("baseUrl", coreModuleConfig.getSettingValue("baseUrl").asString(null));
      settingMap.put("moduleUrl", coreModuleConfig.getSettingValue("moduleUrl").asString(null));
      settingMap.put(
          "cookie_showBanner",
          coreModuleConfig.getSettingValue("cookie_showBanner").asBoolean(false));
      settingMap.put(
          "cookie_bannerText",
          coreModuleConfig.getSettingValue("cookie_bannerText").asString(null));

      // Login and account URLs are added only for identity providers that support a user flow.
      // Other providers leave login_redirectUrl out of the map entirely, rather than setting it to
      // null.
      IdentityProvider identityProvider = coreModule.getIdentityProvider();
      if (identityProvider instanceof UserFlowIdentityProvider userFlowIdentityProvider) {
        // Each URL is built from the URL of this request as the servlet container reports it, so
        // the value depends on the host and path the client used.
        settingMap.put("login_redirectUrl", userFlowIdentityProvider.createAuthenticationRequestURI(req.getRequestURL().toString()));

        // The Keycloak check is nested, so its three account URLs appear only when the provider
        // has also passed the user-flow check above.
        if (identityProvider instanceof KeycloakIdentityProvider keycloakIdentityProvider) {
          settingMap.put("identityProvider_updateProfileUrl", keycloakIdentityProvider.getUpdateProfileUrl(req.getRequestURL().toString()));
          settingMap.put("identityProvider_updatePasswordUrl", keycloakIdentityProvider.getUpdatePasswordUrl(req.getRequestURL().toString()));
          settingMap.put("identityProvider_configureTotp", keycloakIdentityProvider.getConfigureTotpUrl(req.getRequestURL().toString()));
        }
      }

      settingMap.put("gui_favIcon", coreModuleConfig.getSettingValue("gui_favIcon").asString(null));

      // The backend connection instance is looked up by the ID held in the core setting
      // "identityProviderBackendConnection", "idp_karaf" when it is empty (as CoreModule does).
      // Any failure in this lookup fails the whole init response.
      String idpBackendConnectionId = coreModuleConfig.getSettingValue("identityProviderBackendConnection").asTrimmedString(null);
      ModuleConfiguration idpBackendConnectionConfig = ((InstantiableModule) moduleManagerTracker.getService().getModuleById("backendconnection")).getInstanceConfiguration(StringUtil.isNullOrEmpty(idpBackendConnectionId) ? "idp_karaf" : idpBackendConnectionId);
      // These two flags are read from the selected backend connection instance, not from the core
      // module, so they follow whichever instance the lookup above chose.
      settingMap.put("identityProvider_ussChangeOrganisationEnabled", idpBackendConnectionConfig.getSettingValue("identityProvider_ussChangeOrganisationEnabled").asBoolean(false));
      settingMap.put("identityProvider_ussChangePasswordEnabled", idpBackendConnectionConfig.getSettingValue("identityProvider_ussChangePasswordEnabled").asBoolean(false));

      return Response.ok(settingMap).build();
    } catch (Exception ex) {
      LOGGER.error("Get init configuration failed.", ex);
      return ErrorResponse.forException(ex)
              .languageFrom(hh)
              .usingTracker(errorResponseServiceTracker)
              .build();
    }
  }

  @GET
  @Path("/uuid/generate")
  @Produces(MediaType.APPLICATION_JSON)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  @OperationDescription(
      summary = "Generates unique IDs using \"SHA-256\".",
      description =
          "Generates unique IDs using \"SHA-256\". The result is a 256bit long UUID as HEX String.")
  @ReturnDescription("The requested UUIDs as JSON array.")
  public Response generateUUIDs(
      @Parameter(description = "the number of UUIDs to generate. Must be in the range 1-1000."
      )
      @QueryParam("count")
      @DefaultValue("1") int count,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {
    LOGGER.info("generateUUIDs count={}", count);

    try {

      // Both bounds are inclusive, so 1 and 1000 pass. The IllegalArgumentException is thrown
      // inside the try, so the caller gets the usual error response.
      if ((count < 1) || (count > 1000)) {
        throw new IllegalArgumentException("'count' must be in the range 1-1000");
      }

      List<String> uuids = new ArrayList<>();

      for (int i = 0; i < count; i++) {
        uuids.add(UUIDGenerator.randomUUID());
      }

      return Response.ok(uuids).build();
    } catch (Exception ex) {
      LOGGER.error("Generation of UUIDs failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Generates one random value and derives its ID from it with APIKey.generateId, so the returned
   * pair always belongs together. Nothing is stored by this handler.
   */
  @OperationDescription(
      summary = "Generates a unique API key.",
      description =
          """
            Generates a unique API key using \"SHA-256\" (256bit long UUID as HEX String) and the ID of the API key.

            .example response
            [source,json]
            ----
            {
               "apiKey": "039292fcbd98121709a4eb61768bad093a59e65ad723bf524c97270c642a1a19",
               "id": "API-34c05ef"
            }
            ----
            """)
  @ReturnDescription("The requested data as JSON object.")
  @GET
  @Path("/apikey/generate")
  @Produces(MediaType.APPLICATION_JSON)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  public Response generateAPIKey(@Context UserSession userSession, @Context HttpHeaders hh) {
    LOGGER.info("generateAPIKey");

    try {
      String apiKey = UUIDGenerator.randomUUID();

      // Map.of builds an immutable two-entry map and rejects null values with a
      // NullPointerException, so a null from either call ends in the catch block.
      Map<String, Object> result = Map.of(
              "apiKey", apiKey,
              "id", APIKey.generateId(apiKey)
      );

      return Response.ok(result).build();

    } catch (Exception ex) {
      LOGGER.error("Generation of API key failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Checks the module and the instance type, then hands out a candidate instance ID. No instance
   * is created or reserved here.
   */
  @GET
  @Path("/{moduleId}/{instanceType}/newInstanceId")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  @OperationDescription(
      summary = "Get a new instance ID for the provided module and module type.",
      description = "Get a new instance ID for the provided module and module type.")
  @ReturnDescription("The requested data as JSON.")
  public Response getNewModuleInstanceId(
      @Parameter(description = "the ID of the module to get a new instance ID for")
      @PathParam("moduleId")
      String moduleId,
      @Parameter(
          description =
              "the instance type, provide 'none' in case the module does not support different"
                  + " types")
      @PathParam("instanceType")
      String instanceType,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {
    LOGGER.info("getNewModuleInstanceId moduleId={}", moduleId);

    try {
      ModuleManager moduleManager = moduleManagerTracker.getService();

      // This handler uses getModule, and a null result marks an unknown ID. The error then lists
      // the IDs of the loaded instantiable modules so the caller can pick a valid one.
      Module module = moduleManager.getModule(moduleId);
      if (module == null) {

        // The HashSet's iteration order is unspecified, so the listed IDs may appear in any order.
        Set<String> moduleIDsOfLoadedInstantiableModules = new HashSet<>();
        Map<String, Module> loadedModules = moduleManager.getLoadedModules();
        for (Module loadedModule : loadedModules.values()) {
          if (loadedModule instanceof InstantiableModule) {
            moduleIDsOfLoadedInstantiableModules.add(loadedModule.getModuleId());
          }
        }
        throw new SystemException(
            BpcErrorCode.MODULE_NOT_FOUND,
            "Please use the ID of one of the loaded and instantiable modules: "
                + "${loadedInstantiableModules}",
            mapOf(
                "loadedInstantiableModules",
                StringUtil.implode(", ", moduleIDsOfLoadedInstantiableModules)));
      }

      // The checks run in this order: existence, instantiability, load right. A module the session
      // may not load is reported as not found, which hides that it exists.
      if (!(module instanceof InstantiableModule)) {
        throw new ModuleNotInstantiableException(moduleId);
      }

      if (!userSession.hasLoadModuleRight(module)) {
        throw new ModuleNotFoundException(moduleId);
      }

      InstantiableModule instantiableModule = (InstantiableModule) module;
      String[] instanceTypes = instantiableModule.getSupportedInstanceTypes();

      // Two cases. If the module declares instance types, the request must name one of them; for
      // example, types {a, b} with request c fails and lists "a, b". If the module returns null,
      // only the literal 'none' is accepted, compared case-sensitively.
      if (instanceTypes != null) {
        Set<String> its = setOf(instanceTypes);
        if (!its.contains(instanceType)) {
          throw new SystemException(
              BpcErrorCode.MODULE_NOT_FOUND,
              "Please use one of the instance types the module '${moduleId}' supports: "
                  + "${instanceTypes}",
              mapOf("moduleId", moduleId, "instanceTypes", StringUtil.implode(", ", instanceTypes)));
        }
      } else if (!instanceType.equals("none")) {
        throw new SystemException(
            BpcErrorCode.MODULE_NOT_FOUND, "Please use 'none' as instance type.");
      }

      // The ID is the current epoch time in milliseconds. Concatenation with "" turns the long
      // into its decimal string, e.g. 42 becomes "42".
      long instanceId = System.currentTimeMillis();

      Map<String, Object> resp = new HashMap<>();
      resp.put("moduleId", moduleId);
      resp.put("instanceType", instanceType);
      resp.put("instanceId", "" + instanceId);

      return Response.ok(resp).build();
    } catch (Exception ex) {
      LOGGER.error("Get new module instance id failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Resolves a module and wraps it in the session-based module view. A module the session may not
   * load is reported as not found. The five booleans are fixed, so every module view produced here
   * has the same shape.
   */
  private UserSessionBasedModuleConfigImpl _getModuleConfig(
      String moduleId, ModuleManager moduleManager, UserSession userSession)
      throws ModuleNotFoundException {
    LOGGER.info("_getModuleConfig moduleId={}, moduleManager=..., userSession=...", moduleId);

    moduleId = cleanUpModuleId(moduleId);

    Module module = moduleManager.getModuleById(moduleId);

    if (!userSession.hasLoadModuleRight(module)) {
      throw new ModuleNotFoundException(moduleId);
    }

    return new UserSessionBasedModuleConfigImpl(
        module,
        userSession,
        false,
        true,
        false,
        true,
        false
        );
  }

  /**
   * Checks instantiability first, then the load right, then the instance use right. Both rights
   * failures surface as not-found exceptions. Both trailing flags of the instance view are always
   * false.
   */
  private UserSessionBasedModuleInstanceConfigImpl _getModuleInstanceConfig(
      String moduleId,
      String moduleInstanceId,
      ModuleManager moduleManager,
      UserSession userSession)
      throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException {
    LOGGER.info("_getModuleInstanceConfig moduleId={}, moduleInstanceId={}, moduleManager=..., userSession=...", moduleId, moduleInstanceId);

    moduleId = cleanUpModuleId(moduleId);

    Module module = moduleManager.getModuleById(moduleId);
    if (!(module instanceof InstantiableModule)) {
      throw new ModuleNotInstantiableException(moduleId);
    }

    if (!userSession.hasLoadModuleRight(module)) {
      throw new ModuleNotFoundException(moduleId);
    }

    ModuleInstance moduleInstance =
            ((InstantiableModule) module).getModuleInstanceById(moduleInstanceId);
    if (!userSession.hasUseModuleInstanceRight(moduleInstance)) {
      throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
    }

    return new UserSessionBasedModuleInstanceConfigImpl(moduleInstance, userSession, false, false);
  }

  /**
   * Reads a single module. The view comes from _getModuleConfig and is serialized with the
   * session-aware mapper, exactly as in the noinstance branch of the two-parameter variant.
   */
  @OperationDescription(
      summary = "Get the configuration of a specific module.",
      description =
          """
            Get the configuration of a specific module.

            The result contains the settings of the module, but restricted to the rights the user has.

            Additionally, the default configuration of itself and for instances is provided.

            Contains a compact list of instances with the ID, type and name when it is an instantiable module.

            [source,json]
            ----
            {
               "moduleId": "{id of the module}",
               "moduleName": "{name of the related module}",
               "settings": [ ... ],
               "instancesCompact": [ ... ],
               "defaultConfiguration": [ ... ],
               "instancesDefaultConfiguration": [ ... ]
            }
            ----
            """)
  @ReturnDescription("The requested data as JSON")
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("/{moduleId}")
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  public Response getModuleConfiguration(
      @Parameter(description = "the ID of the module")
      @PathParam("moduleId")
      String moduleId,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("getModuleConfiguration moduleId={}", moduleId);

    try {
      ModuleManager moduleManager = moduleManagerTracker.getService();

      UserSessionBasedModuleConfigImpl moduleConfig =
          _getModuleConfig(moduleId, moduleManager, userSession);

      return Response.ok(serializeModuleConfig(moduleConfig, userSession, moduleManager)).build();
    } catch (Exception ex) {
      LOGGER.error("Get module configuration failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Reads either the module's own configuration or one instance's configuration.
   */
  @OperationDescription(
      summary = "Get the configuration of a specific module instance.",
      description =
          """
            Get the configuration of a specific module instance.

            In case the configuration of an instance is requested, just the settings the user has access rights for are returned.

            [source,json]
            ----
            {
               "moduleId": "{moduleInstanceId}",
               "moduleName": "{name of the related module}",
               "instanceType": "none\\|{instance type}",
               "settings": [ ... ]
            }
            ----

            In case the configuration of a module is requested, it returns the same as the endpoint without the `moduleInstanceId` path parameter.
            """)
  @ReturnDescription("The requested data as JSON")
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("/{moduleId}/{moduleInstanceId}")
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  public Response getModuleConfiguration(
      @Parameter(description = "the ID of the related module")
      @PathParam("moduleId")
      String moduleId,
      @Parameter(
          description =
              "the ID of the module instance, can be set to 'noinstance' to get the module"
                  + " configuration instead")
      @PathParam("moduleInstanceId")
      String moduleInstanceId,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("getModuleConfiguration moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);

    try {
      ModuleManager moduleManager = moduleManagerTracker.getService();

      // The literal noinstance is matched case-insensitively here, so NoInstance also selects the
      // module branch. The POST variant uses an exact, case-sensitive comparison.
      if ("noinstance".equalsIgnoreCase(moduleInstanceId)) {
        UserSessionBasedModuleConfigImpl moduleConfig =
            _getModuleConfig(moduleId, moduleManager, userSession);
        return Response.ok(serializeModuleConfig(moduleConfig, userSession, moduleManager)).build();
      } else {
        UserSessionBasedModuleInstanceConfigImpl moduleInstanceConfig =
            _getModuleInstanceConfig(moduleId, moduleInstanceId, moduleManager, userSession);
        return Response.ok(
                serializeModuleInstanceConfig(moduleInstanceConfig, userSession, moduleManager))
            .build();
      }
    } catch (Exception ex) {
      LOGGER.error("Get module instance configuration failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Applies a partial update to a module's own settings; only settings named in the list are
   * touched. Order: reject a null list, resolve the module, check load and write rights, unmask
   * passwords, capture old values, validate unless forced, snapshot if required, update, audit,
   * broadcast. Warnings returned by validation do not stop the update; they are only sent back in
   * the response body.
   */
  private Response _setModuleConfiguration(
      String moduleId,
      List<Setting> settingsList,
      boolean force,
      UserSession userSession,
      HttpHeaders hh,
      ModuleManager moduleManager,
      EventManager eventManager)
      throws ModuleNotFoundException, SettingException, ValidationException, ServiceNotFoundException {

    LOGGER.info("_setModuleConfiguration moduleId={}, settingsList=..., force={}, userSession=..., hh=..., moduleManager=..., eventManager=...",
            moduleId, force);

    moduleId = cleanUpModuleId(moduleId);

    if (settingsList == null) {
      throw new ValidationException(
          BpcErrorCode.VALIDATION_MISSING_INPUT, "No 'settings' given");
    }

    Module module = moduleManager.getModuleById(moduleId);

    // Wrapped before the rights checks because hasWriteAccessToSettings expects a Settings object.
    Settings settings = new SettingsImpl(settingsList);

    if (!userSession.hasLoadModuleRight(module)) {
      throw new ModuleNotFoundException(moduleId);
    }

    // The write check covers the whole incoming set, so a single setting the session may not write
    // rejects the entire request before anything changes.
    if (!userSession.hasWriteAccessToSettings(module, settings)) {
      throw new SettingException(
          CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
          "Not allowed to change the setting(s) of module '${moduleId}'.",
          mapOf("moduleId", moduleId));
    }

    Settings existingSettings = new SettingsImpl(module.getConfiguration().getSettings().values());
    // Unmasking uses the stored settings and runs before oldSettings, newSettings and validation
    // are built, so every later step works on the unmasked values.
    settings.unmaskPasswords(existingSettings);

    // oldSettings holds only the stored entries whose names appear in the request. It is taken
    // before updateSetting runs, so the audit entry can show before and after. newSettings wraps
    // the incoming settings in a second SettingsImpl.
    Settings oldSettings = module.getConfiguration().getSettingsByName(settings.getNames());
    Settings newSettings = new SettingsImpl(settings);

    List<FrontendWarningException> frontendWarnings = null;
    // With force=true, validation is skipped and frontendWarnings stays null, which leads to the
    // plain 200 at the end.
    if (!force) {
      frontendWarnings = moduleManager.validateModuleSettings(moduleId, existingSettings, settings);
    }

    CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");

    // The configuration index snapshot is taken before any setting is written, and only when both
    // core checks agree. An exception while snapshotting therefore leaves the module unchanged.
    if ((coreModule.isBpcConfigurationIndexBackupOnChangesEnabled())
        && coreModule.isBpcConfigurationIndexBackupNecessary(settings)) {
      coreModule.createBpcConfigurationSnapshot(userSession);
    }

    // Each incoming setting is stamped with this module's ID and the noinstance marker before
    // updateSetting, so a body carrying other IDs is still stored under this module.
    for (Setting setting : settings) {
      setting.setModuleId(moduleId);
      setting.setInstanceId("noinstance");

      module.getConfiguration().updateSetting(setting);
    }

    // Old and new values are both masked before they reach the audit log, and the entry names
    // every setting that was changed.
    UserAuditLog.info(
        userSession,
        "ModuleUpdated",
        "Settings of module '"
            + module.getModuleName()
            + "' ("
            + module.getModuleId()
            + ") updated: "
            + StringUtil.implode(", ", settings.getNames()),
        JsonUtil.getInstance().convertPojoToJsonString(oldSettings.maskPasswords(), null),
        JsonUtil.getInstance().convertPojoToJsonString(newSettings.maskPasswords(), null));

    // The event is sent only after the update and the audit entry have succeeded; an exception in
    // any earlier step means no event is sent.
    eventManager.broadcast().moduleUpdated(moduleId);

    // Warnings go out as the JSON body of a 200 response, built by
    // FrontendWarningException.asWarningsResponseMap with the request headers. An empty list
    // counts as no warnings.
    if (frontendWarnings != null && !frontendWarnings.isEmpty()) {
      return Response.status(Response.Status.OK)
          .type(MediaType.APPLICATION_JSON)
          .entity(FrontendWarningException.asWarningsResponseMap(frontendWarnings, hh))
          .build();
    } else {
      return Response.ok().build();
    }
  }

  /**
   * Creates the instance when getModuleInstance returns null; otherwise updates it. Creation must
   * pass three checks: the ID may not equal any module ID ignoring case, the session needs the
   * create right, and no other loaded instantiable module may already hold an instance with that
   * ID. An update needs the use and write rights instead. Both paths then validate unless forced,
   * snapshot if required, and finish with an audit entry, a module callback and an event.
   */
  private Response _setModuleInstanceConfiguration(
      String moduleId,
      String moduleInstanceId,
      String instanceType,
      boolean force,
      List<Setting> settingsList,
      UserSession userSession,
      HttpHeaders hh,
      ModuleManager moduleManager,
      EventManager eventManager)
      throws ModuleNotFoundException, ModuleNotInstantiableException, LicenseException, ValidationException, ModuleInstanceCreateException, SettingException, ModuleInstanceNotFoundException, ServiceNotFoundException {
    LOGGER.info("setModuleInstanceConfiguration moduleId={}, moduleInstanceId={}, instanceType={}, force={}, settingsList=..., userSession=..., hh=..., moduleManager=..., eventManager=...",
            moduleId, moduleInstanceId, instanceType, force);

    moduleId = cleanUpModuleId(moduleId);

    Module module = moduleManager.getModuleById(moduleId);

    Settings settings = new SettingsImpl(settingsList);

    if (!userSession.hasLoadModuleRight(module)) {
      throw new ModuleNotFoundException(moduleId);
    }

    // The pattern variable instantiableModule is used for the rest of the method, on both the
    // create and the update path.
    if (!(module instanceof InstantiableModule instantiableModule)) {
      throw new ModuleNotInstantiableException(moduleId);
    }

    ModuleInstance moduleInstance = instantiableModule.getModuleInstance(moduleInstanceId);

    if (moduleInstance == null) {
      Map<String, Module> allModules = moduleManager.getAllModules();
      for (String idOfModule : allModules.keySet()) {
        // Example: if a module with ID mail exists, the instance IDs mail and MAIL are both
        // refused, because the comparison ignores case.
        if (idOfModule.equalsIgnoreCase(moduleInstanceId)) {
          throw new ModuleInstanceCreateException(
              "Failed to create the instance '${instanceId}' of module '${moduleId}'. The used"
                  + " instance ID must no be the same as a module ID.",
              mapOf("moduleId", moduleId, "instanceId", moduleInstanceId));
        }
      }
    }

    // On the create path only the create right is checked. The write-access check further down
    // applies to existing instances only.
    if (moduleInstance == null && !userSession.hasCreateModuleInstancesRight(instantiableModule)) {
      throw new ModuleInstanceCreateException(
          "Failed to create the instance '${instanceId}' of module '${moduleId}'. Access right"
              + " missing.",
          mapOf("moduleId", moduleId, "instanceId", moduleInstanceId));
    }

    // we do not allow creation of an instance using an id of an instance that exists at
    // another module
    if (moduleInstance == null) {
      // The target module is skipped by a case-insensitive ID comparison. Every other loaded
      // instantiable module is asked for the exact instance ID.
      for (Module m : moduleManager.getLoadedModules().values()) {
        if (((m instanceof InstantiableModule))
            && (!m.getModuleId().equalsIgnoreCase(moduleId))) {
          InstantiableModule im = (InstantiableModule) m;
          if (im.getModuleInstance(moduleInstanceId) != null) {
            throw new ModuleInstanceCreateException(
                "Failed to create the instance '${instanceId}' of module '${moduleId}'. A"
                    + " '${otherModuleId}' instance uses this id already.",
                mapOf(
                    "moduleId",
                    moduleId,
                    "instanceId",
                    moduleInstanceId,
                    "otherModuleId",
                    m.getModuleId()));
          }
        }
      }
    }

    if (moduleInstance != null && !userSession.hasUseModuleInstanceRight(moduleInstance)) {
      throw new ModuleInstanceNotFoundException(
          moduleId, moduleInstanceId); // just pretend it's not here
    }

    // Write access is checked for the incoming set against the existing instance, so one forbidden
    // setting rejects the whole update.
    if (moduleInstance != null && !userSession.hasWriteAccessToSettings(moduleInstance, settings)) {
      throw new SettingException(
          CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
          "Not allowed to change the setting(s) of instance '${instanceId}' of module"
              + " '${moduleId}'.",
          mapOf("moduleId", moduleId, "instanceId", moduleInstanceId));
    }

    // On the create path existingSettings stays null and is passed to validation as null.
    // Unmasking runs only against an existing instance.
    Settings existingSettings = null;
    if (moduleInstance != null) {
      existingSettings = new SettingsImpl(moduleInstance.getConfiguration().getSettings().values());
      settings.unmaskPasswords(existingSettings);
    }

    // oldSettings is null for a new instance. It is dereferenced only on the update path, where an
    // instance always exists.
    Settings oldSettings =
        (moduleInstance == null)
            ? null
            : moduleInstance.getConfiguration().getSettingsByName(settings.getNames());
    Settings newSettings = new SettingsImpl(settings);

    // An absent instanceType query parameter falls back to the existing instance's type. On the
    // create path it stays null and is passed to validation and createModuleInstance as null.
    if ((instanceType == null) && (moduleInstance != null)) {
      instanceType = moduleInstance.getInstanceType();
    }

    List<FrontendWarningException> frontendWarnings = null;
    if (!force) {
      frontendWarnings =
          moduleManager.validateModuleInstanceSettings(
              moduleId, moduleInstanceId, instanceType, existingSettings, settings);
    }

    CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");

    if ((coreModule.isBpcConfigurationIndexBackupOnChangesEnabled())
        && coreModule.isBpcConfigurationIndexBackupNecessary(settings)) {
      coreModule.createBpcConfigurationSnapshot(userSession);
    }

    // The builder starts at 200 and switches to 201 on creation. The same builder produces the
    // final response, so warnings for a new instance arrive with status 201.
    Response.ResponseBuilder positiveResponseBuild = Response.ok();

    if (moduleInstance == null) {
      // A new instance receives the incoming settings through a fresh SimpleModuleConfig. Unlike
      // the update path, the settings are not stamped with module and instance IDs first.
      ModuleConfiguration instanceModuleConfiguration = new SimpleModuleConfig(settings);
      moduleInstance =
          instantiableModule.createModuleInstance(
              moduleInstanceId, instanceType, instanceModuleConfiguration);

      positiveResponseBuild.status(Response.Status.CREATED);

      UserAuditLog.info(
          userSession,
          "ModuleInstanceCreated",
          "Module instance '"
              + getModuleInstanceName(moduleInstance)
              + "' ("
              + moduleInstanceId
              + ") of module '"
              + module.getModuleName()
              + "' ("
              + module.getModuleId()
              + ") created");

      // The module callback comes after the audit entry and before the broadcast; the update path
      // keeps the same order.
      instantiableModule.moduleInstanceCreated(moduleInstance);

      eventManager.broadcast().moduleInstanceCreated(moduleId, moduleInstanceId, instanceType);
    } else {
      // Each setting is stamped with this module's and instance's IDs and written one at a time.
      // If an exception occurs partway, the settings written before it stay updated.
      for (Setting setting : settings) {
        setting.setModuleId(moduleId);
        setting.setInstanceId(moduleInstanceId);

        moduleInstance.getConfiguration().updateSetting(setting);
      }

      UserAuditLog.info(
          userSession,
          "ModuleInstanceUpdated",
          "Settings of module instance '"
              + getModuleInstanceName(moduleInstance)
              + "' ("
              + moduleInstanceId
              + ") of module '"
              + module.getModuleName()
              + "' ("
              + module.getModuleId()
              + ") updated: "
              + StringUtil.implode(", ", settings.getNames()),
          JsonUtil.getInstance().convertPojoToJsonString(oldSettings.maskPasswords(), null),
          JsonUtil.getInstance().convertPojoToJsonString(newSettings.maskPasswords(), null));

      instantiableModule.moduleInstanceUpdated(moduleInstance);

      // The event carries the effective instance type, either the one from the query or the
      // existing instance's own.
      eventManager.broadcast().moduleInstanceUpdated(moduleId, moduleInstanceId, instanceType);
    }

    if (frontendWarnings != null && !frontendWarnings.isEmpty()) {
      return positiveResponseBuild
          .type(MediaType.APPLICATION_JSON)
          .entity(FrontendWarningException.asWarningsResponseMap(frontendWarnings, hh))
          .build();
    } else {
      return positiveResponseBuild.build();
    }
  }

  /**
   * Module-level write. The body is a JSON array of settings, and the force query flag, false by
   * default, decides whether validation runs.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @POST
  @Path("/{moduleId}")
  @BpcUserSessionRequired
  @ApiResponses(
      value = {
        @ApiResponse(responseCode = "200", description = "OK"),
      })
  @OperationDescription(
      summary = "Set the module configuration provided in the body.",
      description = "Set the module configuration provided in the body.")
  public Response setModuleConfiguration(
      @Parameter(description = "the ID of the module to update") @PathParam("moduleId") String moduleId,
      List<SimpleSettingImpl> simpleSettings,
      @Parameter(description = "`true` to skip the settings validation, `false` to perform a validation")
      @QueryParam("force")
      @DefaultValue("false") boolean force,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("setModuleConfiguration moduleId={}", moduleId);

    try {
      // Copying into a new ArrayList widens List<SimpleSettingImpl> to List<Setting>, which Java
      // generics do not allow by plain assignment. A null list makes the ArrayList constructor
      // throw NullPointerException, which the catch answers as an error.
      List<Setting> settings = new ArrayList<>(simpleSettings);

      ModuleManager moduleManager = moduleManagerTracker.getService();
      EventManager eventManager = eventManagerTracker.getService();

      return _setModuleConfiguration(
          moduleId, settings, force, userSession, hh, moduleManager, eventManager);
    } catch (Exception ex) {
      LOGGER.error("Set module configuration failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Routes on the instance path segment. Only the exact string noinstance writes the module's own
   * settings; any other value creates or updates that instance. Status 201 comes only from the
   * create path.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @POST
  @Path("/{moduleId}/{moduleInstanceId}")
  @BpcUserSessionRequired
  @ApiResponses(
      value = {
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "201", description = "Instance created"),
      })
  @OperationDescription(
      summary = "Set the module instance configuration provided in the body.",
      description = "Set the module instance configuration provided in the body.")
  public Response setModuleInstanceConfiguration(
      @Parameter(description = "the ID of the related module")
      @PathParam("moduleId")
      String moduleId,
      @Parameter(description = "the ID of the module instance to update")
      @PathParam("moduleInstanceId")
      String moduleInstanceId,
      @Parameter(description = "the type of the module instance. Set to 'none' if types are not supported by the module")
      @QueryParam("instanceType")
      String instanceType,
      @Parameter(description = "`true` to skip the settings validation, `false` to perform a validation")
      @QueryParam("force")
      @DefaultValue("false") boolean force,
      List<SimpleSettingImpl> simpleSettings,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("setModuleInstanceConfiguration moduleId={}, moduleInstanceId={}, instanceType={}", moduleId, moduleInstanceId, instanceType);

    try {

      List<Setting> settings = new ArrayList<>(simpleSettings);

      ModuleManager moduleManager = moduleManagerTracker.getService();
      EventManager eventManager = eventManagerTracker.getService();

      if ("noinstance".equals(moduleInstanceId)) {
        return _setModuleConfiguration(
            moduleId, settings, force, userSession, hh, moduleManager, eventManager);
      } else {
        return _setModuleInstanceConfiguration(
            moduleId,
            moduleInstanceId,
            instanceType,
            force,
            settings,
            userSession,
            hh,
            moduleManager,
            eventManager);
      }
    } catch (Exception ex) {
      LOGGER.error("Set module instance configuration failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Deletes one named setting, either from a module or, for an instantiable module with a real
   * instance ID, from that instance. The module variable is reassigned to the instance, so every
   * step after the rights checks works on whichever object was chosen.
   */
  @DELETE
  @Path("/{moduleId}/{moduleInstanceId}/settings/{settingName}")
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  @OperationDescription(
      summary = "Delete a single setting from a module instance.",
      description =
          "Delete a single setting from a module instance. If this instance has a default value for this setting, the default will be restored.")
  public Response deleteModuleSetting(
      @Parameter(description = "the ID of the related module")
      @PathParam("moduleId")
      String moduleId,
      @Parameter(description = "the ID of the related module instance")
      @PathParam("moduleInstanceId")
      String moduleInstanceId,
      @Parameter(description = "the name of the setting to delete")
      @PathParam("settingName")
      String settingName,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("deleteModuleSetting moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);

    try {

      moduleId = cleanUpModuleId(moduleId);
      ModuleManager moduleManager = moduleManagerTracker.getService();

      Module module = moduleManager.getModuleById(moduleId);

      if (!userSession.hasLoadModuleRight(module)) {
        throw new ModuleNotFoundException(moduleId);
      } else if ((module instanceof InstantiableModule)
          && (!ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId))) {
        module = ((InstantiableModule) module).getModuleInstanceById(moduleInstanceId);
        if (!userSession.hasUseModuleInstanceRight((ModuleInstance) module)) {
          throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
        }
      }

      // The setting is looked up in the current configuration of the chosen target. An unknown
      // name raises SettingNotFoundException carrying the module ID, even when the target is an
      // instance.
      Setting targetSetting = module.getConfiguration().getSetting(settingName);
      if (targetSetting == null) {
        throw new SettingNotFoundException(moduleId, settingName);
      }

      // The write right is checked for this single setting on the chosen target, after existence
      // has been confirmed.
      if (!userSession.hasWriteAccessToSetting(module, targetSetting)) {
        throw new SettingException(
            CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
            "Not allowed to delete the setting of module '${moduleId}'.",
            mapOf("moduleId", moduleId));
      }

      CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");

      // The backup check receives a one-element list, so the same CoreModule test used for bulk
      // changes applies.
      if ((coreModule.isBpcConfigurationIndexBackupOnChangesEnabled())
          && coreModule.isBpcConfigurationIndexBackupNecessary(singletonList(targetSetting))) {
        coreModule.createBpcConfigurationSnapshot(userSession);
      }

      deleteSetting(userSession, module, targetSetting);

      // After a deletion from an instance, the parent module is told the instance changed. A
      // module-level deletion triggers no such callback here, only the event sent inside
      // deleteSetting.
      if (module instanceof ModuleInstance moduleInstance) {
        moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
      }

      return Response.ok().build();
    } catch (Exception ex) {
      LOGGER.error("Delete module setting failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Bulk variant of deleteModuleSetting, taking the settings from the body. It does not confirm
   * that each setting exists before deleting. The write check covers the list as a whole, and a
   * single snapshot comes before all deletions.
   */
  @DELETE
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("/{moduleId}/{moduleInstanceId}/settings")
  @BpcUserSessionRequired
  @ApiResponses(
      value = {
        @ApiResponse(responseCode = "200", description = "OK"),
      })
  @OperationDescription(
      summary = "Delete a list of settings from a module instance.",
      description = "Delete a list of settings (provided in the body) from a module instance.")
  public Response deleteModuleSettings(
      @Parameter(description = "the ID of the module") @PathParam("moduleId") String moduleId,
      @Parameter(description = "the ID of the module instance") @PathParam("moduleInstanceId") String moduleInstanceId,
      List<SimpleSettingImpl> simpleSettings,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("deleteModuleSettings moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);

    try {

      moduleId = cleanUpModuleId(moduleId);
      List<Setting> settings = new ArrayList<>(simpleSettings);
      ModuleManager moduleManager = moduleManagerTracker.getService();

      Module module = moduleManager.getModuleById(moduleId);

      if (!userSession.hasLoadModuleRight(module)) {
        throw new ModuleNotFoundException(moduleId);
      } else if ((module instanceof InstantiableModule)
          && (!ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId))) {
        module = ((InstantiableModule) module).getModuleInstanceById(moduleInstanceId);
        if (!userSession.hasUseModuleInstanceRight((ModuleInstance) module)) {
          throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
        }
      }

      if (!userSession.hasWriteAccessToSettings(module, settings)) {
        throw new SettingException(
            CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
            "Not allowed to delete the setting(s) of module '${moduleId}'.",
            mapOf("moduleId", moduleId));
      }

      CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");

      if ((coreModule.isBpcConfigurationIndexBackupOnChangesEnabled())
          && coreModule.isBpcConfigurationIndexBackupNecessary(settings)) {
        coreModule.createBpcConfigurationSnapshot(userSession);
      }

      // Settings are deleted in body order. If one deletion throws, the ones before it stay
      // deleted and the parent callback below is skipped.
      for (Setting setting : settings) {
        deleteSetting(userSession, module, setting);
      }

      if (module instanceof ModuleInstance moduleInstance) {
        moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
      }

      return Response.ok().build();
    } catch (Exception ex) {
      LOGGER.error("Delete module setting failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Deletes an instance after checking the load right, instantiability, and the use and delete
   * rights; missing either instance right is answered as not found. A snapshot is taken whenever
   * backups on changes are enabled, without the necessity check the settings paths apply.
   */
  @DELETE
  @Path("/{moduleId}/{moduleInstanceId}")
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
  })
  @OperationDescription(
      summary = "Delete a specific module instance.",
      description = "Delete a specific module instance.")
  public Response deleteModuleInstance(
      @Parameter(description = "the ID of the related module")
      @PathParam("moduleId")
      String moduleId,
      @Parameter(description = "the ID of the module instance to delete")
      @PathParam("moduleInstanceId")
      String moduleInstanceId,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("deleteModuleInstance moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);

    try {
      moduleId = cleanUpModuleId(moduleId);
      ModuleManager moduleManager = moduleManagerTracker.getService();
      EventManager eventManager = eventManagerTracker.getService();

      Module module = moduleManager.getModuleById(moduleId);

      if (!userSession.hasLoadModuleRight(module)) {
        throw new ModuleNotFoundException(moduleId);
      }

      if (!(module instanceof InstantiableModule instantiableModule)) {
        throw new ModuleNotInstantiableException(moduleId);
      }

      ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(moduleInstanceId);

      if (!userSession.hasUseModuleInstanceRight(moduleInstance)) {
        throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId); // just pretend it's not here
      }

      if (!userSession.hasDeleteModuleInstancesRight(moduleInstance)) {
        throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId); // just pretend it's not here
      }

      CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");

      if (coreModule.isBpcConfigurationIndexBackupOnChangesEnabled()) {
        coreModule.createBpcConfigurationSnapshot(userSession);
      }

      // Deletion comes before the audit entry, so the name is read from an already deleted
      // instance. getModuleInstanceName returns an empty string if that read throws.
      moduleInstance.deleteInstance();

      UserAuditLog.info(
          userSession,
          "ModuleInstanceDeleted",
          "Module instance '"
              + getModuleInstanceName(moduleInstance)
              + "' ("
              + moduleInstanceId
              + ") of module '"
              + module.getModuleName()
              + "' ("
              + module.getModuleId()
              + ") deleted");

      // Callback first, then broadcast, the same order as the create and update paths.
      instantiableModule.moduleInstanceDeleted(moduleInstance);

      eventManager.broadcast().moduleInstanceDeleted(moduleId, moduleInstanceId);
      return Response.ok().build();
    } catch (Exception ex) {
      LOGGER.error("Delete module instance failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Runs ModuleManager.performConnectionTest for one instance, with the body map as extra data. A
   * normal return yields an empty 200; a failure signalled by an exception becomes the error
   * response.
   */
  @POST
  @Path("/test/{moduleId}/{moduleInstanceId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
    @ApiResponse(responseCode = "404", description = "Module or module instance not found"),
    @ApiResponse(responseCode = "406", description = "Module cannot have module instances"),
    @ApiResponse(responseCode = "500", description = "Connection test failed"),
    @ApiResponse(responseCode = "501", description = "No suitable connection tester implementation exists")
  })
  @OperationDescription(
      summary = "Performs a connection test on a specific module instance.",
      description =
          """
        Performs a connection test on a specific module instance.
        Additional data to perform can be provided in the POST body as JSON object.
        """)
  @ReturnDescription("The error result as JSON, nothing when successful")
  public Response testModuleInstance(
      @Parameter(description = "the ID of the related module")
      @PathParam("moduleId")
      String moduleId,
      @Parameter(description = "the ID of the module instance to do the connection test for")
      @PathParam("moduleInstanceId")
      String moduleInstanceId,
      @Context UriInfo uriInfo,
      @Context UserSession userSession,
      @Context HttpHeaders hh,
      Map<String, Object> testData) {

    LOGGER.info("testModuleInstance moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);

    try {
      moduleId = cleanUpModuleId(moduleId);

      // Request context reaches the tester inside the body map under three reserved keys. put
      // overwrites any body entries with the same names.
      testData.put("___uriInfo___", uriInfo);
      testData.put("___userSession___", userSession);
      testData.put("___httpHeaders___", hh);

      ModuleManager moduleManager = moduleManagerTracker.getService();

      Module module = moduleManager.getModuleById(moduleId);

      if (!userSession.hasLoadModuleRight(module)) {
        throw new ModuleNotFoundException(moduleId);
      }

      if (!(module instanceof InstantiableModule instantiableModule)) {
        throw new ModuleNotInstantiableException(moduleId);
      }

      ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(moduleInstanceId);

      if (!userSession.hasUseModuleInstanceRight(moduleInstance)) {
        throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId); // just pretend it's not here
      }

      // The instance passed here has already cleared the load and use rights checks above.
      moduleManager.performConnectionTest(moduleInstance, testData);

      return Response.ok().build();
    } catch (Exception ex) {
      LOGGER.error("Connection testing the module instance failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Returns the JSON schema attached to a module setting. The lookup uses the module's default
   * configuration, not its current one, reads the setting's _schema custom field as a file
   * reference, and loads that file from the module's bundle. A missing default configuration, an
   * unknown setting, an empty reference and an unloadable file each raise their own exception.
   */
  @GET
  @Path("/jsonschema/{moduleId}/{setting}")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
    @ApiResponse(
        responseCode = "404",
        description =
            """
            Missing resource:

            * Module not found
            * Module configuration missing
            * Setting not found
            """),
    @ApiResponse(
        responseCode = "500",
        description =
            """
            Failure due to one of the following reasons:

            * Setting without set JSON schema
            * JSON schema set but not found or invalid
            """),
  })
  @OperationDescription(
      summary = "Get the JSON schema to validate a JSON based module setting.",
      description = "Get the JSON schema to validate a JSON based module setting.")
  @ReturnDescription("The requested data as JSON")
  public Response getJsonSchema(
      @Parameter(description = "the ID of the module")
      @PathParam("moduleId")
      String moduleId,
      @Parameter(description = "the name of the setting")
      @PathParam("setting")
      String settingName,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("getJsonSchema moduleId={}, settingName={}", moduleId, settingName);

    try {

      ModuleManager moduleManager = moduleManagerTracker.getService();

      Module module = moduleManager.getModuleById(moduleId);
      ModuleConfiguration defaultModuleConfiguration = module.getDefaultConfiguration();

      if (defaultModuleConfiguration == null) {
        throw new ModuleConfigurationNotFoundException(
            "The module '${module}' does not have a default configuration.",
            mapOf("module", moduleId));
      }

      Setting setting = defaultModuleConfiguration.getSetting(settingName);
      if (setting == null) {
        throw new SettingNotFoundException(moduleId, settingName);
      }

      // Only the default setting's _schema field counts; values stored in the module's current
      // configuration play no part.
      String jsonSchemaFile = setting.getCustomFields().getStringValue("_schema");

      if (StringUtil.isNullOrEmpty(jsonSchemaFile)) {
        throw new SettingException(
            CoreErrorCode.MODULE_SETTING_INVALID,
            "The setting '${setting}' of module '${module} does not have a JSON schema.",
            mapOf("module", moduleId, "setting", settingName));
      }

      Map<String, Object> jsonSchema =
          JsonDefaultsUtil.loadJsonFileAsMap(module.getModuleBundle(), jsonSchemaFile);

      // A null result from the loader is reported as MODULE_SETTING_INVALID, the same code used
      // for an absent schema reference.
      if (jsonSchema == null) {
        throw new SettingException(
            CoreErrorCode.MODULE_SETTING_INVALID,
            "Failed to load the JSON schema (${schema}) from setting '${setting} of module"
                + " '${module}.",
            mapOf("module", moduleId, "setting", settingName, "schema", jsonSchemaFile));
      }
      return Response.ok(jsonSchema).build();
    } catch (Exception ex) {
      LOGGER.error("Getting the requested JSON schema failed.", ex);

      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Same lookup for an instance setting, using the default instance configuration of the given
   * type. A non-instantiable module is reported as not found rather than as not instantiable.
   */
  @GET
  @Path("/jsonschema/{moduleId}/{instanceType}/{setting}")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
  @BpcUserSessionRequired
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "OK"),
    @ApiResponse(
        responseCode = "404",
        description =
            """
                Missing resource:

                * Module not found
                * Module is non instantiable
                * Module configuration missing
                * Setting not found
                """),
    @ApiResponse(
        responseCode = "500",
        description =
            """
                Failure due to one of the following reasons:

                * Setting without set JSON schema
                * JSON schema set but not found or invalid
                """),
  })
  @OperationDescription(
      summary = "Get the JSON schema to validate a JSON based module instance setting.",
      description = "Get the JSON schema to validate a JSON based module instance setting.")
  @ReturnDescription("The requested data as JSON")
  public Response getJsonSchema(
      @Parameter(description = "the ID of the module")
      @PathParam("moduleId")
      String moduleId,
      @Parameter(description = "the instance type. set to 'none' when the module does not support instance types")
      @PathParam("instanceType")
      String instanceType,
      @Parameter(description = "the name of the setting")
      @PathParam("setting")
      String settingName,
      @Context UserSession userSession,
      @Context HttpHeaders hh) {

    LOGGER.info("getJsonSchema moduleId={}, instanceType={}, settingName={}", moduleId, instanceType, settingName);

    try {
      ModuleManager moduleManager = moduleManagerTracker.getService();

      Module module = moduleManager.getModuleById(moduleId);
      if (!(module instanceof InstantiableModule instantiableModule)) {
        throw new ModuleNotFoundException(moduleId);
      }

      // The instanceType path segment is passed on as given, including the literal none.
      ModuleConfiguration defaultModuleInstanceConfiguration =
          instantiableModule.getDefaultInstanceConfiguration(instanceType);

      if (defaultModuleInstanceConfiguration == null) {
        throw new ModuleConfigurationNotFoundException(
            "The instantiable module '${module}' does not have a default instance configuration.",
            mapOf("module", moduleId, "instanceType", instanceType));
      }

      Setting setting = defaultModuleInstanceConfiguration.getSetting(settingName);
      if (setting == null) {
        throw new SettingNotFoundException(moduleId, settingName);
      }

      String jsonSchemaFile = setting.getCustomFields().getStringValue("_schema");

      if (StringUtil.isNullOrEmpty(jsonSchemaFile)) {
        throw new SettingException(
            CoreErrorCode.MODULE_SETTING_INVALID,
            "The setting '${setting}' of module '${module} and the instance type '${instanceType}'"
                + " does not have a JSON schema.",
            mapOf("module", moduleId, "instanceType", instanceType, "setting", settingName));
      }

      Map<String, Object> jsonSchema =
          JsonDefaultsUtil.loadJsonFileAsMap(
              instantiableModule.getModuleBundle(), jsonSchemaFile);

      if (jsonSchema == null) {
        throw new SettingException(
            CoreErrorCode.MODULE_SETTING_INVALID,
            "Failed to load the JSON schema (${schema}) from setting '${setting} of module"
                + " '${module} and instance type '${instanceType}'.",
            mapOf(
                "module",
                moduleId,
                "instanceType",
                instanceType,
                "setting",
                settingName,
                "schema",
                jsonSchemaFile));
      }
      return Response.ok(jsonSchema).build();
    } catch (Exception ex) {
      LOGGER.error("Getting the requested JSON schema failed.", ex);
      return ErrorResponse.forException(ex)
          .languageFrom(hh)
          .usingTracker(errorResponseServiceTracker)
          .build();
    }
  }

  /**
   * Returns its argument unchanged. Most handlers pass the path module ID through it before
   * lookup, while getNewModuleInstanceId and both getJsonSchema variants use the raw value.
   */
  private String cleanUpModuleId(String moduleId) {
    return moduleId;
  }

  /**
   * Removes one setting from the target's configuration, then writes the audit entry and
   * broadcasts the matching event. For an instance, moduleId holds the instance's own ID and the
   * parent's ID is fetched separately, so the event receives parent ID, instance ID, instance type
   * and setting name, in that order.
   */
  private void deleteSetting(UserSession userSession, Module module, Setting setting)
      throws SettingException, ServiceNotFoundException {
    LOGGER.debug("deleteSetting");

    String settingName = setting.getName();
    String moduleId = module.getModuleId();

    // Removal comes first; if it throws, no audit entry is written and no event is sent.
    module.getConfiguration().removeSetting(setting);

    EventManager eventManager = eventManagerTracker.getService();

    if (!(module instanceof ModuleInstance)) {
      // The audit entry records the removed setting, masked, as the old value, with null as the
      // new value.
      UserAuditLog.info(
          userSession,
          "ModuleSettingDeleted",
          "Setting of module '"
              + module.getModuleName()
              + "' ("
              + module.getModuleId()
              + ") deleted: "
              + settingName,
          JsonUtil.getInstance()
              .convertPojoToJsonString(
                  new MaskPasswords().maskPasswords(singletonList(setting)), null),
          null);

      eventManager.broadcast().moduleSettingDeleted(moduleId, settingName);
    } else {
      String parentModuleId = ((ModuleInstance) module).getParentModule().getModuleId();
      UserAuditLog.info(
          userSession,
          "ModuleInstanceSettingDeleted",
          "Setting of module instance '"
              + getModuleInstanceName((ModuleInstance) module)
              + "' ("
              + moduleId
              + ") and module '"
              + module.getModuleName()
              + "' ("
              + parentModuleId
              + ") deleted: "
              + settingName,
          JsonUtil.getInstance()
              .convertPojoToJsonString(
                  new MaskPasswords().maskPasswords(singletonList(setting)), null),
          null);

      eventManager
          .broadcast()
          .moduleInstanceSettingDeleted(
              parentModuleId,
              moduleId,
              ((ModuleInstance) module).getInstanceType(),
              settingName);
    }
  }

  /**
   * Never throws: any exception while reading the configuration, including one caused by a null
   * instance, yields an empty string.
   */
  public static String getModuleInstanceName(ModuleInstance moduleInstance) {
    try {
      return getModuleInstanceName(moduleInstance.getConfiguration());
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Reads the module_name setting. If getSetting yields null, the dereference throws and the
   * result is an empty string. A setting whose value is null gives the four-character string
   * "null", because String.valueOf renders a null Object that way.
   */
  public static String getModuleInstanceName(
      ModuleConfiguration moduleInstanceConfiguration) {
    try {
      return String.valueOf(moduleInstanceConfiguration.getSetting("module_name").getValue());
    } catch (Exception ex) {
      return "";
    }
  }
}
