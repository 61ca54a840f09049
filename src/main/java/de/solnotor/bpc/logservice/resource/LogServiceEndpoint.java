/*
 * Exposes the log service module over JAX-RS: listing instances and their configuration, reading
 * parent and child log entries, writing log data from a JSON body, deleting entries by ID or by
 * query, dropping an instance's indices, and sending 302 redirects into the frontend. Each handler
 * resolves the module through a ModuleManager service tracker, runs a chain of guard checks that
 * throw LogServiceException, and then hands the real work to LogServiceModule. The write handler
 * and the entry-deleting handlers share one guard chain through getLogServicePair, which adds an
 * index-availability check; the other handlers repeat the first steps inline. Every handler
 * catches any Exception, logs it and turns it into a response through ErrorResponse and the
 * error-response tracker. The three trackers are only created in onStartup, so it must run before
 * requests are served.
 */
package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.deeplink.Deeplink;
import de.solnotor.bpc.core.deeplink.monitor.MonitorInstanceInvestigator;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.resource.response.SimpleModuleConfigImpl;
import de.solnotor.bpc.flow.IguasuHelper;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.TimeZoneUtil;
import de.solnotor.bpc.util.UriQueryUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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
import javax.ws.rs.core.Response.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("")
@Tag(name="Log Service API", description="These are the endpoints of the log service.")
public class LogServiceEndpoint {

	/**
	 * Shared by all handlers; each handler logs its entry at info level and its failures at error
	 * level with the exception.
	 */
	private final static Logger LOGGER = LogManager.getLogger(LogServiceEndpoint.class);

	/**
	 * The OSGi bundle context, kept only so that onStartup can open the service trackers against
	 * it.
	 */
	private final BundleContext bundleContext;

	/**
	 * Resolves the ModuleManager that supplies the "logservice" and "_core" modules; null until
	 * onStartup assigns it.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	/**
	 * Supplies the ErrorResponseService that every handler's catch block passes to ErrorResponse
	 * when it builds an error reply.
	 */
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
	/**
	 * Supplies the core configuration whose maintenance flag is checked first by every handler.
	 */
	private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
	
	/**
	 * Only stores the context and logs it; no tracker is opened here, so handlers cannot work
	 * until onStartup has run.
	 */
	public LogServiceEndpoint(BundleContext bundleContext) {
		LOGGER.info("LogServiceEndpoint bundleContext={}", bundleContext);
		this.bundleContext = bundleContext;
	}
	
	/**
	 * Opens the three trackers. Handlers dereference these fields without null checks, so a
	 * request before this call would throw a NullPointerException at the first guard, and the
	 * catch block would then pass a null error-response tracker to ErrorResponse.
	 */
	public void onStartup() {
		LOGGER.info("onStartup");
		this.moduleManagerTracker = new BpcServicesTracker<ModuleManager>(this.bundleContext, ModuleManager.class);
		this.errorResponseServiceTracker = new BpcServicesTracker<ErrorResponseService>(this.bundleContext, ErrorResponseService.class);
		this.coreBundleConfigurationTracker = new BpcServicesTracker<CoreBundleConfiguration>(this.bundleContext, CoreBundleConfiguration.class);
	}
	
	/**
	 * Passes this endpoint to BpcServicesTracker.stopAll; the tracker fields themselves stay
	 * assigned afterwards.
	 */
	public void onShutdown() {
		LOGGER.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Fetches the module registered under the id "logservice" and casts it. A module of another
	 * type under that id would raise ClassCastException, which the handlers' catch blocks treat
	 * like any other failure.
	 */
	private LogServiceModule getLogServiceModule() throws ServiceNotFoundException, ModuleNotFoundException {
		return (LogServiceModule) this.moduleManagerTracker.getService().getModuleById("logservice");
	}

	/**
	 * Same lookup for the "_core" module, which supplies the frontend URL used by both redirect
	 * handlers.
	 */
	private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
		return (CoreModule) this.moduleManagerTracker.getService().getModuleById("_core");
	}

	/**
	 * Lists every instance of the module as a small map. Unlike the data handlers it applies no
	 * per-instance maintenance check; each instance's flag is reported instead, so instances in
	 * maintenance still appear in the list.
	 */
	@GET
	@Path("/log/instances")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_CONFIG_GET_INSTANCES")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="OK"),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="503", description="BPC is currently in maintenance mode"),
	})
	@OperationDescription(
		summary = "Get a compact overview of the available log service instances.",
		description = "Get a compact overview of the available log service instances.\n\n" +
					  "Only the following data is returned for each instance:\n\n" +
					  "- module instance ID\n" +
					  "- name\n" +
					  "- description\n" +
					  "- flag whether the instance is enabled\n")
	@ReturnDescription("The log service instances as JSON.")
	public Response getInstances(@Context HttpServletRequest req) {

		LOGGER.info("getInstances");

		// Every check below signals refusal by throwing, so the single catch at the end handles
		// both refusals and real failures.
		try {

			// Global maintenance mode enabled?
			doGlobalMaintenanceModeEnabledCheck();

			// The module is loaded before the certificate check because that check reads the
			// module's "clientCertificateAuthMandatory" setting.
			LogServiceModule logServiceModule = this.getLogServiceModule();
			doClientCertificateAuthCheck(logServiceModule, req);

			// Entries keep the iteration order of getModuleInstances().values().
			List<Map<String,Object>> instances = new ArrayList<>();

			for(ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
				// The cast assumes every instance held by this module is a
				// LogServiceModuleInstance.
				LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
				// Map.of rejects null values, so the two string settings fall back to "" through
				// asString(""). For example, an active instance without a description setting
				// yields description "" and maintenanceEnabled false.
				instances.add(Map.of(
					"id",                 logServiceModuleInstance.getModuleId(),
					"name",               logServiceModuleInstance.getConfiguration().getSettingValue("module_name").asString(""),
					"description",        logServiceModuleInstance.getConfiguration().getSettingValue("moduleHeader_description").asString(""),
					"maintenanceEnabled", logServiceModuleInstance.isMaintenanceEnabled()));
			}

			// The list is wrapped under the single key "instances", so a module without instances
			// answers {"instances": []}.
			return Response.ok(Map.of("instances", instances)).build();
			
		} catch(Exception ex) {
			// Maintenance and authorization refusals land here as well, since they are thrown as
			// LogServiceException inside the try block.
			LOGGER.error("Get list of log service instances failed.", ex);
			// ErrorResponse derives the status and body from the exception; the status codes
			// listed in the annotations come out of that mapping, not out of this class.
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Returns one instance's configuration wrapped in SimpleModuleConfigImpl. It checks global
	 * maintenance and client certificates but not the instance's own maintenance mode, so the
	 * configuration stays readable while the instance is in maintenance.
	 */
	@GET
	@Path("/log/instances/{instanceIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_CONFIG_GET_INSTANCE")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="OK", content=@Content(mediaType="application/json", schema=@Schema(implementation=SimpleModuleConfigImpl.class))),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="503", description="BPC is currently in maintenance mode"),
	})
	@OperationDescription(
		summary = "Get the current configuration of the log service instance.",
		description = "Get the current configuration of the log service instance.")
	@ReturnDescription("The requested config as JSON.")
	public Response getInstanceConfig(@Parameter(description="this can be either the ID or a unique name of the module instance") @PathParam("instanceIdOrName") String instanceIdOrName, @Context HttpServletRequest req) {

		LOGGER.info("getInstanceConfig instanceIdOrName={}", instanceIdOrName);

		try {

			// Global maintenance mode enabled?
			doGlobalMaintenanceModeEnabledCheck();

			// An id or a unique name is accepted; an unknown value throws from
			// getModuleInstanceByIdOrName and ends in the catch block.
			LogServiceModule logServiceModule = this.getLogServiceModule();
			doClientCertificateAuthCheck(logServiceModule, req);

			// Find log service instance
			LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

			// Return config as JSON
			return Response.ok(new SimpleModuleConfigImpl(logServiceModuleInstance)).build();
			
		} catch(Exception ex) {
			LOGGER.error("Get log service instance config failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Lists parent entries of an instance. start and limit go to getLogDataEntries unchanged, null
	 * when absent, so the defaults and the 10,000 cap named in the parameter text are applied by
	 * the module, not here. The time zone id is resolved even when parentFilter is absent, and
	 * addChilds is true unless the caller sends false.
	 */
	@GET
	@Path("/log/{instanceIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_READ_DATA")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="OK", content=@Content(mediaType="application/json", schema=@Schema(implementation=LogDataEntries.class))),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="503", description="BPC or instance are currently in maintenance mode"),
	})
	@OperationDescription(
		summary = "Gets the data of a log service instance.",
		description = "Gets the data of a log service instance.")
	@ReturnDescription("The requested data as JSON.")
	public Response getData(
			@Parameter(description="this can be either the ID or a unique name of the module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Parameter(description="timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `parentFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneOffset") String timezoneOffset,

			@Parameter(description="timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `parentFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneName") String timezoneName,

			@Parameter(description="first record to be read (optional, default = 0)")
			@QueryParam("start") Integer start,

			@Parameter(description="number of records to read (optional, default = 100, max. 10.000)")
			@QueryParam("limit") Integer limit,

			@Parameter(description="simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].")
			@QueryParam("parentQuery") String parentQuery,

			@Parameter(description="complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`")
			@QueryParam("parentFilter") String parentFilter,

			@Parameter(description="determination by which field the parent entries should be sorted (optional, default = parent key descending). Format: fieldname\\|[ASC\\|DESC]. Example: `processid\\|DESC`. Multiple sorting instructions can be specified comma separated.")
			@QueryParam("parentSort") String parentSort,

			@Parameter(description="determination by which field the child entries should be sorted (optional, default = child key ascending). Format: fieldname\\|[ASC\\|DESC]. Example: `childid\\|ASC`. Multiple sorting instructions can be specified comma separated.")
			@QueryParam("childSort") String childSort,

			@Parameter(description="should the response contain the log service child entries?")
			@QueryParam("addChilds") @DefaultValue("true") boolean addChilds,

			@Context HttpServletRequest req) {

		LOGGER.info("getData instanceIdOrName={}", instanceIdOrName);

		try {

			// Global maintenance mode enabled?
			doGlobalMaintenanceModeEnabledCheck();

			// Load the module first, then run the certificate check that depends on its settings.
			LogServiceModule logServiceModule = this.getLogServiceModule();
			doClientCertificateAuthCheck(logServiceModule, req);

			// Find log service instance
			LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

			// Maintenance mode enabled of instance or RDBMS and OpenSearch disabled?
			doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

			// Get time zone id
			String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

			// Get list of matching log data entries
			LogDataEntries logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort, childSort, addChilds);

			// Return entries as JSON
			return Response.ok(logDataEntries).build();

		} catch(Exception ex) {
			LOGGER.error("Get config or data failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Reads one parent entry with its children. When neither childQuery nor childFilter is present
	 * it uses the plain lookup by parent id; if either is present, even as an empty string, it
	 * resolves the time zone and uses the filtered lookup instead.
	 */
	@GET
	@Path("/log/{instanceIdOrName}/{parentId}")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_READ_DATA")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="OK", content=@Content(mediaType="application/json", schema=@Schema(implementation=LogDataEntries.class))),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="503", description="BPC or instance are currently in maintenance mode"),
	})
	@OperationDescription(
		summary = "Get the data of a log service entry with its child entries.",
		description = "Get the data of a log service entry with its child entries.")
	@ReturnDescription("The requested data as JSON.")
	public Response getData(
			@Parameter(description="this can be either the ID or a unique name of the module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Parameter(description="the ID of the requested log service entry")
			@PathParam("parentId") String parentId,

			@Parameter(description="timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneOffset") String timezoneOffset,

			@Parameter(description="timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneName") String timezoneName,

			@Parameter(description="simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].")
			@QueryParam("childQuery") String childQuery,

			@Parameter(description="complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`")
			@QueryParam("childFilter") String childFilter,

			@Context HttpServletRequest req) {

		LOGGER.info("getData instanceIdOrName={}, parentId={}", instanceIdOrName, parentId);

		try {

			// Global maintenance mode enabled?
			doGlobalMaintenanceModeEnabledCheck();

			// Same opening sequence as the other read handlers: global maintenance, module,
			// certificate, instance lookup, instance maintenance.
			LogServiceModule logServiceModule = this.getLogServiceModule();
			doClientCertificateAuthCheck(logServiceModule, req);

			// Find log service instance
			LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

			// Is instance or RDBMS and OpenSearch disabled?
			doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);
 
			// Assigned in exactly one of the two branches below, so it is always set before the
			// return.
			LogDataEntries logDataEntries;

			// This tests for null, not emptiness: a request with "?childQuery=" yields "" and
			// therefore takes the filtered branch.
			if(childQuery == null && childFilter == null) {

				// Get log data
				logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, parentId);

			} else {

				// Get time zone id
				String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

				// Get log data
				logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery, childFilter);
			}

			// Return entries as JSON
			return Response.ok(logDataEntries).build();

		} catch(Exception ex) {
			LOGGER.error("Getting the requested log data by parentId failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Reads a single child entry of one parent. Both ids are passed to the module exactly as
	 * given; nothing here splits them at commas.
	 */
	@GET
	@Path("/log/{instanceIdOrName}/{parentId}/{childId}")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_READ_DATA")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="OK", content=@Content(mediaType="application/json", schema=@Schema(implementation=LogDataEntries.class))),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="503", description="BPC or instance are currently in maintenance mode"),
	})
	@OperationDescription(
		summary = "Get the data of a log service child entry.",
		description = "Get the data of a log service child entry.")
	@ReturnDescription("The requested data as JSON.")
	public Response getData(
			@Parameter(description="this can be either the ID or a unique name of the module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Parameter(description="the ID of the requested log service entry")
			@PathParam("parentId") String parentId,

			@Parameter(description="the ID of the requested child entry")
			@PathParam("childId") String childId,

			@Context HttpServletRequest req) {

		LOGGER.info("getData instanceIdOrName={}, parentId={}, childId={}", instanceIdOrName, parentId, childId);

		try {

			// Global maintenance mode enabled?
			doGlobalMaintenanceModeEnabledCheck();

			// Unlike the write and delete handlers, the read handlers skip the index-availability
			// check that getLogServicePair adds.
			LogServiceModule logServiceModule = this.getLogServiceModule();
			doClientCertificateAuthCheck(logServiceModule, req);

			// Find log service instance
			LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

			// Is instance or RDBMS and OpenSearch disabled?
			doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);
 
			// Get log data
			LogDataEntries logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, parentId, childId);

			// Return entry as JSON
			return Response.ok(logDataEntries).build();

		} catch(Exception ex) {
			LOGGER.error("Getting the requested log data by parentId and childId failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Writes the JSON body as log data. The guard chain runs before the body is inspected, so a
	 * maintenance or authorization refusal is reported even when the body is empty. Request
	 * headers are read into ExternalReferenceData and passed with the data; async, false by
	 * default, is forwarded to the module, which decides how the write runs.
	 */
	@POST
	@Path("/log/{instanceIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_WRITE_DATA")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="Data has been written"),
		@ApiResponse(responseCode="400", description="None or invalid data to log given"),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="500", description="Failed to write the data"),
		@ApiResponse(responseCode="503", description="Maintenance mode is active or OpenSearch and database are not activated"),
	})
	@OperationDescription(
		summary = "Writes provided data to OpenSearch and/or the database.",
		description = "Writes the data provided in the body to OpenSearch and/or the database.\n\n" +
					  "For calls from Iguasu the following HTTP headers are used and their values written to the following 'externalReference' object fields of all 'parent' related documents:\n\n" +
					  "!===\n" +
					  "!HTTP Header         !'externalReference' field\n\n" +
					  "!IGUASU-System-ID    !externalReference.system\n" +
					  "!IGUASU-Instance-ID  !externalReference.instance\n" +
					  "!IGUASU-Processor-ID !externalReference.processor\n" +
					  "!IGUASU-Service-ID   !externalReference.service\n" +
					  "!===\n")

	public Response log(
			@Parameter(description="this can be either the ID or a unique name of the module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Parameter(description="'true' to perform the log asynchronously. 'false' to perform synchronously.")
			@QueryParam("async") @DefaultValue("false") boolean async,

			@Context HttpServletRequest req,
			@Context HttpHeaders hh,
			String json) {

		// Only the mode is logged, never the body.
		LOGGER.info("log ({})", async ? "asynchron" : "synchron");

		try {

			// Runs global maintenance, certificate, instance lookup, instance maintenance and
			// index-availability checks, in that order.
			LogServicePair pair = getLogServicePair(req, instanceIdOrName);

			LogServiceModule logServiceModule = pair.logServiceModule;
			LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

			// Given data missing?
			if(StringUtil.isNullOrEmpty(json)) {
				// A null or empty body stops here with VALIDATION_MISSING_INPUT before any parsing
				// is attempted.
				throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No data to log given");
			}

			// Convert given data to a LogData objekt
			LogData logData;

			try {
				// A body that cannot be mapped onto LogData raises IOException, rewrapped below as
				// VALIDATION_INVALID_INPUT with the cause kept.
				logData = JsonUtil.getInstance().convertJsonStringToPojo(json, LogData.class);
			} catch(IOException ex) {
				throw new LogServiceException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Could not convert the given data to a LogData object. Invalid JSON structure?", ex);
			}

			// Logdata missing or empty?
			if(logData == null || logData.isEmpty()) {
				// Parsing can succeed and still give nothing usable, such as a null result or a
				// LogData for which isEmpty returns true; both count as missing input rather than
				// invalid input.
				throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No JSON data to log given");
			}

			// Extract HTTP header values specific for Iguasu
			ExternalReferenceData externalReferenceData = IguasuHelper.extractIguasuSpecificHeaderValues(hh);

			// Call the log method in the log service module instance
			logServiceModule.log(async, logServiceModuleInstance, logData, externalReferenceData);

			// The reply has no body; a 200 only means that the module's log call returned without
			// throwing.
			return Response.ok().build();
			
		} catch(Exception ex) {
			// Validation errors, guard refusals and write failures all share this path,
			// distinguished only by the exception's error code.
			LOGGER.error("Logging failed", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Deletes parents by id or children of one parent by query. Without childQuery and childFilter
	 * the parentId segment is split at commas and each listed parent goes with its children; with
	 * either present the segment is used whole as one parent id. DELETE requests to
	 * /log/{id}/children reach the separate children handler, because JAX-RS prefers the template
	 * with more literal characters.
	 */
	@DELETE
	@Path("/log/{instanceIdOrName}/{parentId}")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_DELETE_DATA")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="Data has been deleted"),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="500", description="Delete failed"),
		@ApiResponse(responseCode="503", description="Maintenance mode is active or OpenSearch and database are not activated"),
	})
	@OperationDescription(
		summary = "Deletes log service entries and their child entries from OpenSearch and the database.",
		description = "Deletes log service entries and their child entries from OpenSearch and the database.\n" +
					  "Attention: When you use 'childQuery' and/or 'childFilter' only those children get deleted, not the parent itself.\n")

	public Response deleteEntry(
			@Parameter(description="this can be either the ID or a unique name of the module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Parameter(description="the ID of the log service entry to delete, multiple entries can be provided and must be separated by comma")
			@PathParam("parentId") String parentId,

			@Parameter(description="timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneOffset") String timezoneOffset,

			@Parameter(description="timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneName") String timezoneName,

			@Parameter(description="simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].")
			@QueryParam("childQuery") String childQuery,

			@Parameter(description="complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`")
			@QueryParam("childFilter") String childFilter,

			@Context HttpServletRequest req) {

		LOGGER.info("deleteEntry instanceIdOrName={}, parentId={}", instanceIdOrName, parentId);

		try {

			// The shared guard chain, including the index-availability check, runs before anything
			// is deleted.
			LogServicePair pair = getLogServicePair(req, instanceIdOrName);

			LogServiceModule logServiceModule = pair.logServiceModule;
			LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

			// A null test as in the parent read: an empty childQuery still selects the query
			// branch.
			if(childQuery == null && childFilter == null) {

				// Create a list of elements out of the given string
				List<String> parentIDs = StringUtil.explode(parentId, ",");

				// Per the parameter description, a segment like "p1,p2" names two parents; the
				// list produced by explode goes to a single deleteEntries call.
				logServiceModule.deleteEntries(logServiceModuleInstance, parentIDs);

			} else {

				// Get time zone id
				String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

				// Here parentId is not split, so a segment like "p1,p2" is passed on as one id
				// string.
				logServiceModule.deleteChildEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery, childFilter);
			}

			// A 200 with no body once the module call returns without throwing.
			return Response.ok().build();

		} catch(Exception ex) {
			LOGGER.error("Delete failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Deletes listed children of one parent. childId is split at commas into a list, while
	 * parentId is used as a single value.
	 */
	@DELETE
	@Path("/log/{instanceIdOrName}/{parentId}/{childId}")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_DELETE_DATA")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="Data has been deleted"),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="500", description="Delete failed"),
		@ApiResponse(responseCode="503", description="Maintenance mode is active or OpenSearch and database are not activated"),
	})
	@OperationDescription(
		summary = "Deletes log service child entries from OpenSearch and the database.",
		description = "Deletes log service child entries from OpenSearch and the database.")

	public Response deleteChildEntries(
			@Parameter(description="this can be either the ID or a unique name of the module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Parameter(description="the ID of the log service entry to delete the child entries from")
			@PathParam("parentId") String parentId,

			@Parameter(description="the ID of the child entry to delete, multiple entries can be provided and must be separated by comma")
			@PathParam("childId") String childId,

			@Context HttpServletRequest req) {

		LOGGER.info("deleteChildEntries instanceIdOrName={}, parentId={}, childId={}", instanceIdOrName, parentId, childId);

		try {

			// The same guard chain as the other delete handlers.
			LogServicePair pair = getLogServicePair(req, instanceIdOrName);

			LogServiceModule logServiceModule = pair.logServiceModule;
			LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

			// Create a list of elements out of the given string
			List<String> childIDs = StringUtil.explode(childId, ",");

			// One call receives every child id of the list, e.g. "c1,c2" gives two ids for the
			// same parent.
			logServiceModule.deleteChildEntries(logServiceModuleInstance, parentId, childIDs);

			return Response.ok().build();

		} catch(Exception ex) {
			LOGGER.error("Delete child entries failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Deletes parents and their children by query. The input check runs before getLogServicePair,
	 * so a request without parentQuery or parentFilter fails validation even while maintenance is
	 * on.
	 */
	@DELETE
	@Path("/log/{instanceIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_DELETE_DATA")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="Data has been deleted"),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="500", description="Delete failed"),
		@ApiResponse(responseCode="503", description="Maintenance mode is active or OpenSearch and database are not activated"),
	})
	@OperationDescription(
		summary = "Deletes log service entries and their child entries from OpenSearch by query. Deletion from database is not supported.",
		description = "Deletes log service entries and their child entries from OpenSearch by query. Deletion from database is not supported.")

	public Response deleteEntries(
			@Parameter(description="this can be either the ID or a unique name of the module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Parameter(description="timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `parentFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneOffset") String timezoneOffset,

			@Parameter(description="timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `parentFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneName") String timezoneName,

			@Parameter(description="simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].")
			@QueryParam("parentQuery") String parentQuery,

			@Parameter(description="complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`")
			@QueryParam("parentFilter") String parentFilter,

			@Context HttpServletRequest req) {

		LOGGER.info("deleteEntries instanceIdOrName={}", instanceIdOrName);

		// Validation first, then guards, then the time zone, then the delete.
		try {

			// No filter related parameters given?
			if(StringUtil.isNullOrEmpty(parentQuery) && StringUtil.isNullOrEmpty(parentFilter)) {
				// Unlike the null tests in the id-based handlers, isNullOrEmpty also treats "" as
				// absent, so "?parentQuery=" alone is refused here.
				throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No query and no filter given.");
			}

			// Reached only when at least one of the two query inputs is non-empty.
			LogServicePair pair = getLogServicePair(req, instanceIdOrName);

			LogServiceModule logServiceModule = pair.logServiceModule;
			LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

			// Get time zone id
			String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

			// Delete documents and all children documents for all parent documents matching the query
			logServiceModule.deleteEntries(logServiceModuleInstance, timeZoneId, parentQuery, parentFilter);

			// The reply does not report how many documents were removed.
			return Response.ok().build();

		} catch(Exception ex) {
			LOGGER.error("Delete failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Deletes only the children that match a query, across all parents of the instance. It uses
	 * the same validation-first order and the same emptiness rule as the parent query delete.
	 */
	@DELETE
	@Path("/log/{instanceIdOrName}/children")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_DELETE_DATA")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="Data has been deleted"),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="500", description="Delete failed"),
		@ApiResponse(responseCode="503", description="Maintenance mode is active or OpenSearch and database are not activated"),
	})
	@OperationDescription(
		summary = "Deletes only log service child entries from OpenSearch by query. Deletion from database is not supported.",
		description = "Deletes only log service child entries from OpenSearch by query. Deletion from database is not supported.")

	public Response deleteChildEntries(
			@Parameter(description="this can be either the ID or a unique name of the module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Parameter(description="timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneOffset") String timezoneOffset,

			@Parameter(description="timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
			@QueryParam("timezoneName") String timezoneName,

			@Parameter(description="simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].")
			@QueryParam("childQuery") String childQuery,

			@Parameter(description="complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`")
			@QueryParam("childFilter") String childFilter,

			@Context HttpServletRequest req) {

		LOGGER.info("deleteChildEntries instanceIdOrName={}", instanceIdOrName);

		try {

			// No filter related parameters given?
			if(StringUtil.isNullOrEmpty(childQuery) && StringUtil.isNullOrEmpty(childFilter)) {
				// Both childQuery and childFilter null or empty means there is nothing to match
				// on.
				throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No query and no filter given.");
			}

			// Guard chain after validation, as in the parent query delete.
			LogServicePair pair = getLogServicePair(req, instanceIdOrName);

			LogServiceModule logServiceModule = pair.logServiceModule;
			LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

			// Get time zone id
			String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

			// Delete all child documents matching the query
			logServiceModule.deleteChildEntries(logServiceModuleInstance, timeZoneId, childQuery, childFilter);

			// A 200 with no body once the module call returns.
			return Response.ok().build();

		} catch(Exception ex) {
			LOGGER.error("Delete child entries failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Drops the instance's parent and child indices. The guard chain is written out inline rather
	 * than taken from getLogServicePair, so the index-availability check is not part of this path.
	 */
	@DELETE
	@Path("/log/drop/indices/{instanceIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role="LOG_SERVICE_USER", right="LOG_SERVICE_DROP_INDICES")
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="Indices deleted"),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="500", description="Delete failed"),
		@ApiResponse(responseCode="503", description="Maintenance mode is active or OpenSearch and database are not activated"),
	})
	@OperationDescription(
		summary = "Deletes/drops the parent and child indices of a log service instance.",
		description = "Deletes/drops the parent and child indices of a log service instance.")

	public Response dropIndices(
			@Parameter(description="this can be either the ID or a unique name of the module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Context HttpServletRequest req) {

		LOGGER.info("dropIndices instanceIdOrName={}", instanceIdOrName);

		try {

			// Global maintenance mode enabled?
			doGlobalMaintenanceModeEnabledCheck();

			// Module first, because the certificate check reads one of its settings.
			LogServiceModule logServiceModule = this.getLogServiceModule();
			doClientCertificateAuthCheck(logServiceModule, req);

			// Find module instance
			LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

			// Maintenance mode enabled of instance or RDBMS and OpenSearch disabled?
			doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

			// Drop/delete the indices
			logServiceModule.dropIndices(logServiceModuleInstance);

			// A 200 with no body once dropIndices returns.
			return Response.ok().build();

		} catch(Exception ex) {
			LOGGER.error("Drop of parent and child indices failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}

	}

	/**
	 * Bundles the two lookups so that the shared guard method can return both in one value.
	 */
	private record LogServicePair(LogServiceModule logServiceModule, LogServiceModuleInstance logServiceModuleInstance) { }

	/**
	 * Refuses by throwing; reaching the return means every check passed. Global maintenance comes
	 * first, so during core maintenance neither the module nor the instance is looked up, and the
	 * certificate check runs before the instance lookup, so a caller without the required
	 * certificate is refused before any instance lookup takes place.
	 */
	private LogServicePair getLogServicePair(HttpServletRequest req, String instanceIdOrName)
			throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, LogServiceException {

		// Global maintenance mode enabled?
		doGlobalMaintenanceModeEnabledCheck();

		LogServiceModule logServiceModule = this.getLogServiceModule();
		doClientCertificateAuthCheck(logServiceModule, req);

		// Find log service instance
		LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

		// Maintenance mode enabled of instance or RDBMS and OpenSearch disabled?
		doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

		// Used OpenSearch indices temporarily unavailable?
		doAreUsedOpenSearchIndicesAvailableCheck(logServiceModule, logServiceModuleInstance);

		return new LogServicePair(logServiceModule, logServiceModuleInstance);
	}

	/**
	 * Asks the core configuration for the flag on every call; nothing is cached in this class.
	 */
	private void doGlobalMaintenanceModeEnabledCheck() throws ServiceNotFoundException, LogServiceException {
		if(this.coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled()) {
			// The maintenance error code; the annotations list 503 for maintenance refusals.
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The core is currently in maintenance.");
		}
	}

	/**
	 * Enforced only when the module setting "clientCertificateAuthMandatory" is true; it defaults
	 * to false when unset. The method checks that a client chain is present and logs it; the
	 * certificates are not inspected beyond reading their subject names.
	 */
	private void doClientCertificateAuthCheck(LogServiceModule logServiceModule, HttpServletRequest req) throws LogServiceException {

		boolean isClientCertificateAuthMandatory = logServiceModule.getConfiguration().getSettingValue("clientCertificateAuthMandatory").asBoolean(false);

		if(isClientCertificateAuthMandatory) {
			// A null request cannot carry a certificate, so it is refused outright rather than
			// failing later on getAttribute.
			if(req == null) {
				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_UNAUTHORIZED, "Not authorized");
			}

			// The standard servlet request attribute under which the container exposes the TLS
			// client certificate chain.
			X509Certificate[] certs = (X509Certificate[]) req.getAttribute("javax.servlet.request.X509Certificate");
			// A missing attribute and an empty array both count as no certificate; the "(cca)"
			// suffix tells this refusal apart from the null-request case.
			if(certs == null || certs.length == 0) {
				LOGGER.info("No mutual client certificate given");
				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_UNAUTHORIZED, "Not authorized (cca)");
			}

			// Each certificate of the chain is logged by its X.500 subject name at info level.
			for(X509Certificate cert : certs) {
				LOGGER.info("Mutual client certificate given: {}", cert.getSubjectX500Principal().getName());
			}
		}
	}

	/**
	 * Two refusals with the same error code. The maintenance flag is checked first; otherwise an
	 * instance with both OpenSearch and database logging off is treated as in maintenance too. For
	 * example, OpenSearch off and database on passes.
	 */
	private void doModuleInstanceMaintenanceModeEnabledCheck(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException {

		// Maintenance mode enabled?
		if(logServiceModuleInstance.isMaintenanceEnabled()) {
			// The map fills the ${moduleId} and ${instanceId} placeholders of the message; the
			// module id is always the fixed value "logservice".
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE,
					"The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance.",
					MapUtil.mapOf("moduleId", "logservice",
								  "instanceId", logServiceModuleInstance.getModuleId()));
		}
		// RDBMS and OpenSearch disabled?
		else if(!logServiceModuleInstance.isOpenSearchLoggingEnabled() && !logServiceModuleInstance.isDatabaseLoggingEnabled()) {
			// Reached only when the instance is not in maintenance, so the message tells the
			// caller which of the two cases applied.
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE,
					"The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance (OpenSearch and RDMS logging disabled).",
					MapUtil.mapOf("moduleId", "logservice",
								  "instanceId", logServiceModuleInstance.getModuleId()));
		}
	}

	/**
	 * Stricter than the instance check: it refuses when OpenSearch logging is off even if database
	 * logging is on. openMonitorPage calls it, since its monitor link is built from the instance's
	 * OpenSearch indices.
	 */
	private void doOpenSearchLoggingEnabledCheck(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException {

		// OpenSearch logging disabled?
		if(!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE,
					"The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance (OpenSearch logging disabled).",
					MapUtil.mapOf("moduleId", "logservice",
								  "instanceId", logServiceModuleInstance.getModuleId()));
		}
	}

	/**
	 * The && short-circuits, so for an instance without OpenSearch logging the module is never
	 * asked about index availability and the check passes.
	 */
	private void doAreUsedOpenSearchIndicesAvailableCheck(LogServiceModule logServiceModule,
			LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException {

		// Are all required indices available?
		if(logServiceModuleInstance.isOpenSearchLoggingEnabled()
				&& logServiceModule.areUsedIndicesTemporaryUnavailable(logServiceModuleInstance)) {

			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE,
					"The instance '${instanceId}' of the module '${moduleId}' uses an index that is temporary unavailable.",
					MapUtil.mapOf("moduleId", "logservice",
								  "instanceId", logServiceModuleInstance.getModuleId()));
		}
	}

	@GET
	@Path("/{instanceIdOrName}/open/logservice")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
	@BpcEndpoint
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="OK"),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="503", description="BPC or instance are currently in maintenance mode"),
	})
	@OperationDescription(
		summary = "Creates a BPC deeplink to redirect the caller to the admin page of a log service instance.",
		description = "Creates a BPC deeplink to redirect the caller to the admin page of a log service instance.")
	@ReturnDescription("The requested data as JSON.")
	public Response openLogServiceAdminPage( @Parameter(description="this can be either the ID or a unique name of the log service module instance") @PathParam("instanceIdOrName") String instanceIdOrName, @Context HttpServletRequest req) {

		LOGGER.info("openLogServiceAdminPage instanceIdOrName={}", instanceIdOrName);

		try {

			// Global maintenance mode enabled?
			doGlobalMaintenanceModeEnabledCheck();

			// The instance is resolved so that a name becomes its id in the link, and an unknown
			// value fails before any URL is built.
			LogServiceModule logServiceModule = this.getLogServiceModule();

			// Find log service module instance
			LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

			// Create redirect URL to the log service admin page.
			String redirectUrl = createLogServiceAdminDeeplinkUrl(logServiceModuleInstance.getModuleId());

			// Redirect the user to the created BPC deeplink to the log service admin page.
			return Response.ok().status(Status.FOUND).location(new URI(redirectUrl)).build();

		} catch(Exception ex) {
			LOGGER.error("Creating the BPC deeplink and redirecting the user failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Appends a fixed hash route to the frontend URL and wraps the instance id in %22, the
	 * percent-encoded double quote. Example: id "abc" gives the frontend URL followed by
	 * "?#/module/_core/_core///logservice/instanceManager/[/instance/[%22abc%22]]". The id is
	 * inserted without further encoding.
	 */
	private String createLogServiceAdminDeeplinkUrl(String logServiceInstanceId) throws ModuleNotFoundException, ServiceNotFoundException {
		LOGGER.debug("createLogServiceAdminDeeplinkUrl logServiceInstanceId={}", logServiceInstanceId);
		return this.getCoreModule().getBpcFrontendUrl()
				+ "?#/module/_core/_core///logservice/instanceManager/[/instance/[%22"
				+ logServiceInstanceId + "%22]]";
	}

	/**
	 * Redirects to monitor views that read the same OpenSearch indices as the instance. It needs
	 * the instance out of maintenance and OpenSearch logging on. title and promptText are not read
	 * by name here; they stay in the raw query string and so reach UriQueryUtil along with every
	 * other parameter. The Location header is set as a plain string, so unlike the admin redirect
	 * no URI parsing happens in this method.
	 */
	@GET
	@Path("/{instanceIdOrName}/open/monitor")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
	@BpcEndpoint
	@ApiResponses(value={
		@ApiResponse(responseCode="200", description="OK"),
		@ApiResponse(responseCode="401", description="Authentication could not be performed"),
		@ApiResponse(responseCode="404", description="Module instance was not found"),
		@ApiResponse(responseCode="500", description="BPC deeplink could not be created"),
		@ApiResponse(responseCode="503", description="BPC or instance are currently in maintenance mode"),
	})
	@OperationDescription(
		summary = "Redirects the user to the monitor using the OpenSearch indices of the log service instance.",
		description = "Redirects the user to the monitor using the OpenSearch indices of the log service instance.\n\n" +
					  "All provided query params are used to build a monitor filter on fields of the 'externalReference' object.\n\n" +
					  "For Iguasu the following query parameters can be used to access the HTTP header values when the entry has been created.\n\n" +
					  "!===\n" +
					  "!Query parameter !HTTP header\n\n" +
					  "!system    !IGUASU-System-ID\n" +
					  "!instance  !IGUASU-Instance-ID\n" +
					  "!processor !IGUASU-Processor-ID\n" +
					  "!service   !IGUASU-Service-ID\n" +
					  "!===\n")
	@ReturnDescription("The requested data as JSON.")
	public Response openMonitorPage(
			@Parameter(description="this can be either the ID or a unique name of the log service module instance")
			@PathParam("instanceIdOrName") String instanceIdOrName,

			@Parameter(description="optional URL parameter. Text or language key for window title")
			@QueryParam("title") String title,

			@Parameter(description="optional URL parameter. Text or language key for prompt text")
			@QueryParam("promptText") String promptText,

			@Context HttpServletRequest req) {

		LOGGER.info("openMonitorPage instanceIdOrName={}", instanceIdOrName);

		try {

			// Global maintenance mode enabled?
			doGlobalMaintenanceModeEnabledCheck();

			// The manager itself is needed by MonitorInstanceInvestigator, in addition to the two
			// modules fetched through it.
			final ModuleManager moduleManager = this.moduleManagerTracker.getService();
			final LogServiceModule logServiceModule = this.getLogServiceModule();
			// The core module supplies the frontend URL on which the Deeplink is built.
			final CoreModule coreModule = this.getCoreModule();

			// Find log service instance
			LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

			// Is instance or RDBMS and OpenSearch disabled?
			doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

			// Is OpenSearch logging enabled?
			doOpenSearchLoggingEnabledCheck(logServiceModuleInstance);

			// Get used OpenSearch indices of the log service instance.
			Set<String> indicesUsedByLogServiceInstance = this.getIndicesUsedByLogServiceInstance(logServiceModuleInstance);

			// Get all monitor instances using the same OpenSearch indices.
			Set<String> monitorInstanceIDs =  new MonitorInstanceInvestigator(moduleManager).getIDsOfMonitorInstancesUsingThisOpenSearchIndices(indicesUsedByLogServiceInstance);

			// Get URL params from HTTP request.
			Map<String, String> queryParams = UriQueryUtil.getQueryParams(req.getQueryString());

			// Create a BPC deeplink to the monitor with the given query filter.
			String redirectUrl = new Deeplink(coreModule.getBpcFrontendUrl()).createMonitorRedirectUrl(monitorInstanceIDs, queryParams);

			// Redirect the caller to the new build BPC deeplink.
			return Response.ok().status(Status.FOUND).header(HttpHeaders.LOCATION, redirectUrl).build();

		} catch(Exception ex) {
			// Failures of the monitor lookup or the deeplink construction also end here.
			LOGGER.error("Creating the BPC deeplink and redirecting the user failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Collects the parent and child index names from the instance's OpenSearch configuration. It
	 * returns an empty set for a null instance or when OpenSearch logging is off, and the HashSet
	 * folds a shared name: parent and child both "logs" give {"logs"}.
	 */
	private Set<String> getIndicesUsedByLogServiceInstance(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceSettingsException {

		LOGGER.debug("getIndicesUsedByLogServiceInstance logServiceModuleInstance=...");

		Set<String> indicesUsedByLogServiceInstance = new HashSet<>();

		// Check for OpenSearch Logging enabled.
		if(logServiceModuleInstance != null && logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
			// Read only after the enabled test, so the configuration is fetched only for instances
			// that log to OpenSearch.
			LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();

			// Add all used indices of the log service instance.
			if(openSearchConfig.parent != null) {
				// Each side is optional; a null parent configuration adds nothing to the set.
				indicesUsedByLogServiceInstance.add(openSearchConfig.parent.index);
			}

			// Same rule for the child side, checked independently of the parent.
			if(openSearchConfig.child != null) {
				indicesUsedByLogServiceInstance.add(openSearchConfig.child.index);
			}
		}

		// A new set on each call, which the caller passes on to the monitor lookup.
		return indicesUsedByLogServiceInstance;
	}

}
