/*
 * Serves store items over REST under the storage path: paged listing with search, filter and sort,
 * reading one item, creating under a server-generated id, creating or updating under a given id,
 * and deleting. Each handler logs its input and delegates to the StorageService reached through an
 * OSGi service tracker, passing the caller's UserSession along. JSON bodies are first turned into
 * StoreItem objects by StoreItemFactory. Any exception becomes an ErrorResponse, localised from
 * the request headers and built with the ErrorResponseService tracker. Both trackers are null
 * until onStartup runs, so requests must not arrive before it; onShutdown stops them again.
 */
package de.solnotor.bpc.core.storage.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.core.storage.StoreItemFactory;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.TimeZoneUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.Map;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * The only constructor takes a BundleContext, so instances are created explicitly with one, not
 * through a no-argument constructor.
 */
@Path("storage")
@io.swagger.v3.oas.annotations.tags.Tag(name = "Storage API", description = "These are the storage endpoints.")
public class StorageEndpoints {

    private static final Logger LOGGER = LogManager.getLogger(StorageEndpoints.class);

    /**
     * Kept so that onStartup can create the trackers later; the constructor itself looks up no
     * services.
     */
    private final BundleContext bundleContext;

    /**
     * Assigned only in onStartup and dereferenced by every handler, so a request before startup
     * throws a NullPointerException inside the handler's try block, and the catch passes it to
     * ErrorResponse like any other failure.
     */
    private BpcServicesTracker<StorageService> storageServiceTracker;
    /**
     * Passed to the ErrorResponse builder in every catch block.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only stores the context; no trackers exist yet, so a freshly built instance cannot serve
     * requests until onStartup has run.
     */
    public StorageEndpoints(BundleContext bundleContext) {
        LOGGER.info("StorageEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates both trackers. It must run before the first request, because the handlers read the
     * fields it assigns.
     */
    public void onStartup() {
        LOGGER.info("onStartup");

        storageServiceTracker = new BpcServicesTracker<>(bundleContext, StorageService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        // Stops the trackers through BpcServicesTracker.stopAll with this instance rather than
        // closing the two fields directly; the fields keep their references afterwards.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Lists one page of items. The time zone is resolved first, and only the resulting id reaches
     * the service, together with the query, filter and sort strings. When the parameters are
     * absent, start and limit arrive as 0 and 1000 through DefaultValue; they are passed on here
     * without bounds checks. A missing store is not treated as an error.
     */
    @GET
    @Path("/store/{storeId}")
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    @io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "OK"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "OpenSearch service not found"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Given JSON could not be parsed\n" +
                    "* Something went wrong while accessing OpenSearch\n")
    })
    @OperationDescription(
            summary = "Get store items from the OpenSearch index `bpc-store-<storeId>`.",
            description = "Get store items from the OpenSearch index `bpc-store-<storeId>`.\nReturns an empty response when the store does not exist.\n")
    @ReturnDescription(value = "The requested store items as JSON")
    public Response getItems(@io.swagger.v3.oas.annotations.Parameter(description = "the ID of the store to get the items from") @PathParam("storeId") String storeId,
                             @io.swagger.v3.oas.annotations.Parameter(description = "timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `filter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") @QueryParam("timezoneOffset") String timezoneOffset,
                             @io.swagger.v3.oas.annotations.Parameter(description = "timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `filter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") @QueryParam("timezoneName") String timezoneName,
                             @io.swagger.v3.oas.annotations.Parameter(description = "first record to be read (optional, default = 0)") @QueryParam("start") @DefaultValue("0") Integer start,
                             @io.swagger.v3.oas.annotations.Parameter(description = "number of records to read (optional, default = 1000, max. 10.000)") @QueryParam("limit") @DefaultValue("1000") Integer limit,
                             @io.swagger.v3.oas.annotations.Parameter(description = "simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].") @QueryParam("query") String query,
                             @io.swagger.v3.oas.annotations.Parameter(description = "complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`") @QueryParam("filter") String filter,
                             @io.swagger.v3.oas.annotations.Parameter(description = "determination by which field the entries should be sorted (optional). Format: fieldname\\|[ASC\\|DESC]. Example: `processid\\|DESC`. Multiple sorting instructions can be specified comma separated.") @QueryParam("sort") String sort,
                             @Context UserSession userSession,
                             @Context HttpHeaders hh) {
        // Query and filter strings are logged at info level exactly as received, so their full
        // content appears in the log for every listing request.
        LOGGER.info("getItems storeId={}, timezoneOffset={}, timezoneName={}, start={}, limit={}, query={}, filter={}, sort={}", storeId, timezoneOffset, timezoneName, start, limit, query, filter, sort);
        try {
            // TimeZoneUtil reduces the two optional parameters to one id, so the service never
            // sees the raw offset or name.
            String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
            // The session goes to the service unchanged; this class does no filtering of its own
            // on which items a caller may see.
            StoreItems storeItems = storageServiceTracker.getService().getItems(storeId, start, limit, query, filter, sort, timeZoneId, userSession);
            return Response.ok(storeItems, MediaType.APPLICATION_JSON).build();
        } catch (StoreNotFoundException ex) {
            LOGGER.info("Returning empty store items, because the store with the id '{}' does not exist at the moment (no views created from the frontend).", storeId);
            // Built from the request's storeId, start and limit, so a missing store answers 200
            // with no items instead of an error status.
            StoreItems storeItems = new StoreItems(storeId, start, limit);
            return Response.ok(storeItems, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOGGER.error("get store items failed", e);
            // ErrorResponse picks the HTTP status and message from the exception, in the language
            // taken from the request headers; this method never sets a status itself.
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Returns a single item by id. Unlike getItems, it has no special case for a missing store, so
     * a StoreNotFoundException goes to the generic catch and becomes an error response like any
     * other failure. The UserSession is passed through unchanged; this method does no access
     * checks of its own.
     */
    @GET
    @Path("/store/{storeId}/{itemId}")
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    @io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "OK"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "No access rights"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Missing resource:\n\n" +
                    "* OpenSearch service not found\n" +
                    "* Store not found\n" +
                    "* Store item not found\n"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "500", description = "Something went wrong while accessing OpenSearch"),
    })
    @OperationDescription(
            summary = "Get a specific store item from the OpenSearch index `bpc-store-<storeId>`.",
            description = "Get a specific store item from the OpenSearch index `bpc-store-<storeId>`."
    )
    @ReturnDescription(
            value = "The requested store item as JSON"
    )
    public Response getItem(@io.swagger.v3.oas.annotations.Parameter(description = "the ID of the store to get the data from") @PathParam("storeId") String storeId,
                            @io.swagger.v3.oas.annotations.Parameter(description = "the ID of the item") @PathParam("itemId") String itemId,
                            @Context UserSession userSession,
                            @Context HttpHeaders hh) {
        LOGGER.info("getItem storeId={}, itemId={}", storeId, itemId);
        try {
            StoreItem storeItem = storageServiceTracker.getService().getItem(storeId, itemId, userSession);
            return Response.ok(storeItem, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOGGER.error("get store item failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Stores a new item under a freshly generated id and returns that id. Any id in the body is
     * ignored, because StoreItemFactory sets the id argument and strips the id key from the custom
     * fields. A null body, such as a request without content, is treated by StoreItemFactory as an
     * empty map. Required fields such as value are not checked here; the service receives the item
     * exactly as built.
     */
    @OperationDescription(
            summary = "Creates a new store item.",
            description = "Creates a new store item.\nWrites the provided store item data to the OpenSearch index `bpc-store-<storeId>`.\nIt uses a new ID for the store item and sets this also in the given store item data.\nNot well known elements on root level are automatically saved to the field 'customFields' to avoid OpenSearch mapping problems.\n\n" +
                    ".all fields example\n[source,json]\n----\n" +
                    "{\n" +
                    "   \"id\": \"1f697af5-c147-3d94-c529-e06f3f15bb87\",\n" +
                    "   \"moduleId\": \"monitor\",\n" +
                    "   \"moduleInstanceId\": \"audit_log\",\n" +
                    "   \"name\": \"data_view\",\n" +
                    "   \"value\": {\n" +
                    "       \"foo\": \"bar\"\n" +
                    "   },\n" +
                    "   \"favorite\": true,\n" +
                    "   \"readRestriction\" : {\n" +
                    "       \"user\": \"hans_schmidt\",\n" +
                    "       \"organisations\": [ \"DEFAULT\" ],\n" +
                    "       \"roles\": [ \"expert\", \"advanced\", \"beginner\" ],\n" +
                    "       \"rights\": [ \"loadModule_monitor\" ]\n" +
                    "   },\n" +
                    "   \"writeRestriction\" : {\n" +
                    "       \"user\": \"hans_schmidt\",\n" +
                    "       \"organisations\": [ \"DEFAULT\" ],\n" +
                    "       \"roles\": [ \"expert\" ],\n" +
                    "       \"rights\": [ \"loadModule_monitor\" ]\n" +
                    "   },\n" +
                    "   \"customFields\": {\n" +
                    "       \"foo\": \"bar\"\n" +
                    "   }\n" +
                    "}\n" +
                    "----\n" +
                    "\n" +
                    "**Fields**\n" +
                    "\n" +
                    "`id` (irrelevant) :: ID of the store item. A new random UUID gets set instead.\n" +
                    "`moduleId` (optional) :: The ID of the module the store item belongs to. Can be used as a filter value while getting items.\n" +
                    "`moduleInstanceId` (optional) :: The ID of the module instance the store item belongs to. Can be used as a filter value while getting items.\n" +
                    "`name` (optional) :: The name of the store item (be creative). Can be used as a filter value while getting items.\n" +
                    "`value` (required) :: The actual value/content/data of the store item.\n" +
                    "`favorite` (optional) :: To flag the store item as a favorite. Defaults to false.\n" +
                    "`readRestriction` (required) :: The read restrictions. Define who can read this item. At least one of the sub elements should be set.\n" +
                    "`readRestriction.user` (optional) :: Only this username has read access to this store item. When set the other fields 'organisations', 'roles' and 'rights' are not saved.\n" +
                    "`readRestriction.organisations` (optional) :: Anyone with one of these organisations has read access to this store item.\n" +
                    "`readRestriction.roles` (optional) :: Anyone with one of these roles has read access to this store item.\n" +
                    "`readRestriction.rights` (optional) :: Anyone with one of these rights has read access to this store item.\n" +
                    "`writeRestriction` (required) :: The write restrictions. Define who can update and delete this item. At least one of the sub elements should be set.\n" +
                    "`writeRestriction.user` (optional) :: Only this username has write access to this store item. When set the other fields 'organisations', 'roles' and 'rights' are not saved.\n" +
                    "`writeRestriction.organisations` (optional) :: Anyone with one of these organisations has write access to this store item.\n" +
                    "`writeRestriction.roles` (optional) :: Anyone with one of these roles has write access to this store item.\n" +
                    "`writeRestriction.rights` (optional) :: Anyone with one of these rights has write access to this store item.\n" +
                    "`customFields` (optional) :: Values that do not fit into the 'value' field.\n"
    )
    @ReturnDescription("The ID of the created store item")
    @POST
    @Path("/store/{storeId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @BpcUserSessionRequired
    @io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "OK"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Missing resource:\n\n" +
                    "* OpenSearch service not found\n" +
                    "* Store not found\n"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "406", description = "Mandatory fields missing"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Store could not be created\n" +
                    "* Problem with the given JSON\n" +
                    "* Something went wrong while accessing OpenSearch\n")
    })
    public Response createItem(@io.swagger.v3.oas.annotations.Parameter(description = "the ID of the store") @PathParam("storeId") String storeId,
                               Map<String, Object> jsonObject,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh) {
        LOGGER.info("createItem storeId={}", storeId);
        try {
            // Generated before the item is built, so the same value is both stored and returned to
            // the caller.
            String itemId = UUIDGenerator.randomUUID();
            StoreItem storeItem = StoreItemFactory.create(itemId, jsonObject);
            // If the service throws, the generated id is discarded and the caller gets only an
            // error response.
            storageServiceTracker.getService().createItem(storeId, storeItem, userSession);
            // The entity is the id string itself, not the StoreItem; writing it as JSON is left to
            // the configured provider.
            return Response.ok(itemId).build();
        } catch (Exception ex) {
            LOGGER.error("Creating store item failed", ex);
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Writes the body under the id from the path. StoreItemFactory lets the path id override any
     * id in the body, so sending a different id in the JSON cannot redirect the write to another
     * item. Whether the item is created or replaced, and any permission check, are left to the
     * service. Success returns an empty 200, unlike createItem, which returns the id.
     */
    @OperationDescription(
            summary = "Creates or updates a store item.",
            description = "Creates or updates a store item.\nWrites the provided store item data in the body to the OpenSearch index `bpc-store-<storeId>`.\nAn existing store item gets updated and a not existing one gets created.\nNot well known elements on root level are automatically saved to the field 'customFields' to avoid OpenSearch mapping problems.\n\n" +
                    ".all fields example\n[source,json]\n----\n" +
                    "{\n" +
                    "   \"id\": \"1f697af5-c147-3d94-c529-e06f3f15bb87\",\n" +
                    "   \"moduleId\": \"monitor\",\n" +
                    "   \"moduleInstanceId\": \"audit_log\",\n" +
                    "   \"name\": \"data_view\",\n" +
                    "   \"value\": {\n" +
                    "       \"foo\": \"bar\"\n" +
                    "   },\n" +
                    "   \"favorite\": true,\n" +
                    "   \"readRestriction\" : {\n" +
                    "       \"user\": \"hans_schmidt\",\n" +
                    "       \"organisations\": [ \"DEFAULT\" ],\n" +
                    "       \"roles\": [ \"expert\", \"advanced\", \"beginner\" ],\n" +
                    "       \"rights\": [ \"loadModule_monitor\" ]\n" +
                    "   },\n" +
                    "   \"writeRestriction\" : {\n" +
                    "       \"user\": \"hans_schmidt\",\n" +
                    "       \"organisations\": [ \"DEFAULT\" ],\n" +
                    "       \"roles\": [ \"expert\" ],\n" +
                    "       \"rights\": [ \"loadModule_monitor\" ]\n" +
                    "   },\n" +
                    "   \"customFields\": {\n" +
                    "       \"foo\": \"bar\"\n" +
                    "   }\n" +
                    "}\n" +
                    "----\n" +
                    "\n" +
                    "**Fields**\n" +
                    "\n" +
                    "`id` (irrelevant) :: ID of the store item. The path parameter get set in the given document instead.\n" +
                    "`moduleId` (optional) :: The ID of the module the store item belongs to. Can be used as a filter value while getting items.\n" +
                    "`moduleInstanceId` (optional) :: The ID of the module instance the store item belongs to. Can be used as a filter value while getting items.\n" +
                    "`name` (optional) :: The name of the store item (be creative). Can be used as a filter value while getting items.\n" +
                    "`value` (required) :: The actual value/content/data of the store item.\n" +
                    "`favorite` (optional) :: To flag the store item as a favorite. Defaults to false.\n" +
                    "`readRestriction` (required) :: The read restrictions. Define who can read this item. At least one of the sub elements should be set.\n" +
                    "`readRestriction.user` (optional) :: Only this username has read access to this store item. When set the other fields 'organisations', 'roles' and 'rights' are not saved.\n" +
                    "`readRestriction.organisations` (optional) :: Anyone with one of these organisations has read access to this store item.\n" +
                    "`readRestriction.roles` (optional) :: Anyone with one of these roles has read access to this store item.\n" +
                    "`readRestriction.rights` (optional) :: Anyone with one of these rights has read access to this store item.\n" +
                    "`writeRestriction` (required) :: The write restrictions. Define who can update and delete this item. At least one of the sub elements should be set.\n" +
                    "`writeRestriction.user` (optional) :: Only this username has write access to this store item. When set the other fields 'organisations', 'roles' and 'rights' are not saved.\n" +
                    "`writeRestriction.organisations` (optional) :: Anyone with one of these organisations has write access to this store item.\n" +
                    "`writeRestriction.roles` (optional) :: Anyone with one of these roles has write access to this store item.\n" +
                    "`writeRestriction.rights` (optional) :: Anyone with one of these rights has write access to this store item.\n" +
                    "`customFields` (optional) :: Values that do not fit into the 'value' field.\n"
    )
    @POST
    @Path("/store/{storeId}/{itemId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @BpcUserSessionRequired
    @io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "OK"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Access rights not sufficient to update the store item"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Missing resource:\n\n" +
                    "* OpenSearch service not found\n" +
                    "* Store not found\n"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "406", description = "Mandatory fields missing"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Store could not be created\n" +
                    "* Problem with the given JSON\n" +
                    "* Something went wrong while accessing OpenSearch\n")
    })
    public Response updateOrCreateItem(@io.swagger.v3.oas.annotations.Parameter(description = "the ID of the store") @PathParam("storeId") String storeId,
                                       @io.swagger.v3.oas.annotations.Parameter(description = "the ID of the item") @PathParam("itemId") String itemId,
                                       Map<String, Object> jsonObject,
                                       @Context UserSession userSession,
                                       @Context HttpHeaders hh) {
        LOGGER.info("updateOrCreateItem storeId={}, itemId={}", storeId, itemId);
        try {
            // Built the same way as in createItem, so unknown top-level keys are moved into the
            // custom fields here too.
            StoreItem storeItem = StoreItemFactory.create(itemId, jsonObject);
            storageServiceTracker.getService().updateOrCreateItem(storeId, storeItem, userSession);
            // No entity is returned; the caller already knows the id because it is part of the
            // path.
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("updating or creating store item failed", ex);
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }

    }

    /**
     * Removes one item. The store id, item id and session go to the service unchanged, and success
     * returns an empty 200. Any failure the service reports by throwing becomes an error response
     * through the same catch path as the other handlers.
     */
    @DELETE
    @Path("/store/{storeId}/{itemId}")
    @Produces({MediaType.APPLICATION_JSON})
    @BpcUserSessionRequired
    @io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "OK"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Access rights not sufficient to delete the store item"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Missing resource:\n\n" +
                    "* OpenSearch service not found\n" +
                    "* Store not found\n* Store item not " +
                    "found\n"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "500", description = "Something went wrong while accessing OpenSearch"),
    })
    @OperationDescription(
            summary = "Deletes a specific store item from OpenSearch.",
            description = "Deletes a specific store item from the OpenSearch index `bpc-store-<storeId>`."
    )
    public Response deleteItem(@io.swagger.v3.oas.annotations.Parameter(description = "the ID of the store") @PathParam("storeId") String storeId,
                               @io.swagger.v3.oas.annotations.Parameter(description = "the ID of the item to delete") @PathParam("itemId") String itemId,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh) {
        LOGGER.info("deleteItem storeId={}, itemId={}", storeId, itemId);
        try {
            // Nothing is read back before the delete; what the service does when the item or store
            // is absent decides what the caller sees.
            storageServiceTracker.getService().deleteItem(storeId, itemId, userSession);
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("delete store item failed", ex);
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }


    }
}
