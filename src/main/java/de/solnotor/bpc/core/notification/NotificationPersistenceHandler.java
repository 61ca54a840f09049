package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * This class can create an index and handle the documents in the OpenSearch index
 * {@value NotificationPersistenceHandler#NOTIFICATION_INDEX_ALIAS_NAME}.
 *
 */
public class NotificationPersistenceHandler {
	
	/** The logger instance for this class */
	private static final Logger LOGGER = LogManager.getLogger(NotificationPersistenceHandler.class);
	
	/** The alias name of the index that stores notifications. */
	public static final String NOTIFICATION_INDEX_ALIAS_NAME = "bpc-notification";
	
	/** The OSGi-managed OpenSearchService. */
	private final OpenSearchService oss;

	/**
	 * Constructor.
	 * @param oss A reference to the OSGi-managed OpenSearchService.
	 */
	public NotificationPersistenceHandler(final OpenSearchService oss) {
		this.oss = oss;
	}
	
	/**
	 * Creates an OpenSearch index in order to store notifications.
	 * 
	 * @throws NotificationException Thrown if the preparation of the index fails.
	 */
	public void createBpcNotificationIndexIfMissing() throws NotificationException {
		// Runs on every call. prepareUsing invokes the callback only when the index state needs
		// it, so an existing index is left as it is.
		LOGGER.debug("createBpcNotificationIndexIfMissing");
		try {
			final BpcIndexState bpcNotificationIndexState = oss
					.getIndexState(NOTIFICATION_INDEX_ALIAS_NAME);
			bpcNotificationIndexState.prepareUsing(new BpcIndexCreateCallable() {
						@Override
						public String createIndex(final OpenSearchService oss)
								throws OpenSearchRelatedException,
									ServiceNotFoundException,
									ModuleNotFoundException {
							// Created through the managed-indices handler under the alias name, so
							// all reads and writes address the alias rather than a concrete index.
							return oss.getManagedIndicesHandler().createManagedIndex(
								NOTIFICATION_INDEX_ALIAS_NAME);
						}});
		}
		catch(final Exception ex) {
			// Any failure, including a missing service, is wrapped into one NotificationException
			// with the alias name as the "index" parameter.
			throw new NotificationException(CoreErrorCode.NOTIFICATION_FAILED,
					"Failed to prepare the notification index '${index}'.",
				MapUtil.mapOf("index", NOTIFICATION_INDEX_ALIAS_NAME), ex);
		}
	}

	/**
	 * Deletes a notification.
	 *
	 * @param notificationId the ID of the notification to delete (must exist)
	 * @throws NotificationNotFoundException Thrown if the notification was not found.
	 * @throws OpenSearchRelatedException Thrown if a technical error in OpenSearch occurred.
	 * @throws OpenSearchIndexNotFoundException Thrown if an OpenSearch index was not found.
	 */
	public void deleteNotification(final String notificationId) throws
			NotificationNotFoundException, OpenSearchRelatedException,
			OpenSearchIndexNotFoundException {
		LOGGER.info("deleteNotification notificationId={}", notificationId);
		
		final DeleteRequest deleteRequest = new DeleteRequest()
				.index(NOTIFICATION_INDEX_ALIAS_NAME)
				.id(notificationId);
		// Both a null response and NOT_FOUND count as a missing notification; other statuses are
		// not checked here.
		final DeleteResponse response = oss.delete(deleteRequest, RequestOptions.DEFAULT);
		if ((response == null) || (response.status() == RestStatus.NOT_FOUND)) {
			throw new NotificationNotFoundException(notificationId);
		}
	}
	
	/**
	 * Loads the notification that is identified by its unique ID.
	 *
	 * @param notificationId the unique ID of the notification
	 * @return A newly build notification
	 * @throws NotificationNotFoundException Thrown if the notification was not found.
	 * @throws OpenSearchRelatedException Thrown if a technical error in OpenSearch occurred.
	 * @throws OpenSearchIndexNotFoundException Thrown if an OpenSearch index was not found.
	 * @throws NotificationException Thrown if any problems were detected.
	 */
	public Notification loadNotification(final String notificationId) throws
			NotificationNotFoundException, OpenSearchRelatedException,
			OpenSearchIndexNotFoundException, NotificationException {
		LOGGER.info("loadNotification notificationId={}", notificationId);
		
		final GetRequest getRequest = new GetRequest().index(NOTIFICATION_INDEX_ALIAS_NAME)
				.id(notificationId);
		final GetResponse response = oss.get(getRequest, RequestOptions.DEFAULT);
		// A missing document becomes NotificationNotFoundException rather than an empty result.
		if (!response.isExists()) {
			throw new NotificationNotFoundException(notificationId);
		}
		
		// The version is taken from the response because the stored JSON source does not contain
		// it.
		return createNotificationFromOpenSearchSource(
				response.getVersion(), response.getSourceAsString());
	}
	
	/**
	 * Stores the document in OpenSearch.
	 *
	 * @param notification The Notification to be added to OpenSearch
	 * @return The Notification that was saved.
	 * @throws NotificationException Thrown if any problems were detected.
	 * @throws OpenSearchRelatedException Thrown if a technical error in OpenSearch occurred.
	 * @throws OpenSearchIndexNotFoundException Thrown if an OpenSearch index was not found.
	 */
	public Notification saveNotification(final Notification notification) throws
			NotificationException, OpenSearchRelatedException, 
			OpenSearchIndexNotFoundException {
		// The notification itself is left out of the log, unlike in the other methods.
		LOGGER.info("saveNotification notification=...");
		
		try {
			// Indexing by the notification's own ID replaces any document with that ID. Add and
			// update therefore use the same call, and a repeated add with the same ID overwrites.
			final IndexRequest indexRequest = new IndexRequest()
					.index(NOTIFICATION_INDEX_ALIAS_NAME)
					.id(notification.getId())
					.source(JsonUtil.getInstance().convertPojoToJsonString(notification), XContentType.JSON)
					// Makes the document visible to searches right away.
					.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
			final IndexResponse response = oss.index(indexRequest, RequestOptions.DEFAULT);
			// Returns a copy with the version assigned by OpenSearch; the caller's object keeps
			// its old version.
			return new Notification.Builder(notification)
					.version(response.getVersion())
					.build();
		}
		catch (final JsonProcessingException ex) {
			throw new NotificationException(CoreErrorCode.NOTIFICATION_FAILED,
					"Failed to convert the notification object with the ID '${id}' to a JSON string.",
					MapUtil.mapOf("id", notification.getId()), ex);
		}
	}
	
	/**
	 * Loads the list of notifications.
	 *
	 * @param start  Offset from which the Notification list should begin. Starts with zero.
	 * @param limit  Number of Notifications to be included on the list.
	 * @param userName The login name of the user who has access to the Notification. 
	 * @param roles The roles of the user.
	 * @param organisations The organizations of the user.
	 * @return A newly build Notifications object
	 * @throws OpenSearchRelatedException Thrown if a technical error in OpenSearch occurred.
	 * @throws OpenSearchIndexNotFoundException Thrown if an OpenSearch index was not found.
	 */
	public Notifications loadNotifications(final Integer start,
			final Integer limit, 
			final String userName, 
			final List<Role> roles, 
			final List<Organisation> organisations) throws OpenSearchRelatedException,
			OpenSearchIndexNotFoundException {
		LOGGER.info("loadNotifications start={}, limit={}, userName={}, roles={}, organisations={}", 
				start, limit, userName, roles, organisations);
		
		// version(TRUE) is required so each hit carries its version; without it the built
		// notifications would lack a real version. Newest first by "date"; e.g. start=20, limit=10
		// returns hits 21 to 30.
		final SearchRequest searchRequest = new SearchRequest()
				.indices(NOTIFICATION_INDEX_ALIAS_NAME)
				.source(new SearchSourceBuilder()
						.from(start)
						.size(limit)
						.version(Boolean.TRUE)
						.query(getQuery(userName, roles, organisations))
						.sort("date", SortOrder.DESC));
		final SearchResponse searchResponse = oss.search(searchRequest, RequestOptions.DEFAULT);
		
		final Notifications notifications = new Notifications(start, limit);
		// The total counts every match, including hits that later fail to convert.
		notifications.setTotalCountFromSource(searchResponse.getHits().getTotalHits().value);
		
		for (final SearchHit hit : searchResponse.getHits().getHits()) {
			final String notificationId = hit.getId();
			try {
				notifications.addData(createNotificationFromOpenSearchSource(
						hit.getVersion(), hit.getSourceAsString()));
			}
			catch (final Exception ex) {
				LOGGER.warn("Could not create a Notification object from a OpenSearch response hit. Please fix"
						+ " the notification with the ID '{}' in the index '" + NOTIFICATION_INDEX_ALIAS_NAME + "'.", notificationId);
				notifications.addAsIdWithError(notificationId);
			}
		}
		
		return notifications;
	}

	/**
	 * Creates a query suitable to filter notifications.
	 *
	 * @param userName The login name of the user who has access to the Notification.
	 * @param roles The roles of the user.
	 * @param organisations The organizations of the user.
	 * @return A query builder object.
	 */
	private QueryBuilder getQuery(final String userName, final List<Role> roles, final List<Organisation> organisations) {
		// The clauses are should-only with no must, so a document matches if any one recipient
		// group matches. With no name, roles or organisations the query has no clauses and matches
		// every document.
		final BoolQueryBuilder qb = QueryBuilders.boolQuery();
		
		if (!StringUtil.isNullOrEmpty(userName)) {
			// A user match needs both the type "user" and the login name as an exact term in
			// "recipients".
			final BoolQueryBuilder oneOfTheUsersQuery = QueryBuilders.boolQuery()
					.must(QueryBuilders.termQuery("recipientsType", "user"))
					.must(QueryBuilders.termQuery("recipients", userName));
			qb.should(oneOfTheUsersQuery);
		}

		if (roles != null && !roles.isEmpty()) {
			final BoolQueryBuilder oneOfTheRolesQuery = QueryBuilders.boolQuery();
			for (final Role role : roles) {
				oneOfTheRolesQuery.should(QueryBuilders.termQuery("recipients", role.getName()));
			}
			// recipientsType must be "role" and at least one role name must equal a recipient, so
			// a role name cannot match a user or organisation entry.
			final BoolQueryBuilder oneOfTheRolesAndRoleTypeQuery = QueryBuilders.boolQuery()
					.must(QueryBuilders.termQuery("recipientsType", "role"))
					.must(oneOfTheRolesQuery);
			qb.should(oneOfTheRolesAndRoleTypeQuery);
		}
		
		if (organisations != null && !organisations.isEmpty()) {
			final BoolQueryBuilder oneOfTheOrganisationsQuery = QueryBuilders.boolQuery();
			for (final Organisation organisation : organisations) {
				oneOfTheOrganisationsQuery.should(
						QueryBuilders.termQuery("recipients", organisation.getName()));
			}
			// Same pattern for organisations, gated by recipientsType "organisation".
			final BoolQueryBuilder oneOfTheRolesAndRoleTypeQuery = QueryBuilders.boolQuery()
					.must(QueryBuilders.termQuery("recipientsType", "organisation"))
					.must(oneOfTheOrganisationsQuery);
			qb.should(oneOfTheRolesAndRoleTypeQuery);
		}
		
		return qb;
	}

	/**
	 * <p>Creates a Notification object from the OpenSearch source.</p>
	 * Please note the version of a notification won't be in the source string,
	 * you'll have to specify it yourself in order to have the NotificationData
	 * converted properly.
	 * If you read the data from a document (hit) in a SearchResponse,
	 * please specify "Boolean.TRUE" for "SearchSourceBuilder#version"
	 * See also {@link SearchSourceBuilder#version(Boolean)}
	 *
	 * @param version
	 *            The version of the notification.
	 * @param sourceAsString
	 *            The source string to create the notification from.
	 * @return The created notification
	 *
	 * @throws NotificationException Thrown if any problems were detected.
	 */
	private Notification createNotificationFromOpenSearchSource(final long version, final String sourceAsString)
			throws NotificationException {
		try {
			final NotificationData osData = 
					JsonUtil.getInstance().convertJsonStringToPojo(sourceAsString, NotificationData.class);
			// The version is set separately, since NotificationData parsed from the source has
			// none.
			return new Notification.Builder(osData).version(version).build();
		}
		catch (final Exception ex) {
			// Any parse failure becomes NotificationException; loadNotifications catches it per
			// hit, while loadNotification passes it on.
			throw new NotificationException(CoreErrorCode.NOTIFICATION_FAILED,
					"Failed to convert a notification object to a JSON string.", ex);
		}
	}

}
