package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Log storage operations for one module instance. The write and delete methods return a FutureTask
 * whose result is an Exception instead of throwing it, so a caller learns of a failed write only
 * by waiting on the task. A LogServiceException thrown directly means the work failed before any
 * task was handed out. The getLogDataEntries and deleteChildData overloads differ mainly in how
 * many String parameters they take, so argument order alone decides which lookup runs.
 */
public interface LogService {
    /**
     * Marker a caller may put into a timestamp field in place of a real time. It is compared as an
     * exact, case-sensitive string. createDataContainerWithReplacedSysdatePlaceholders replaces it
     * only in fields whose configured type is timestamp. Written as "sysdate", or placed in any
     * other field, it is passed on unchanged.
     */
    static final String SYSDATE_PLACEHOLDER = "SYSDATE";

    /**
     * Deletes a log data entry for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data should be deleted
     * @param guidField                the guid field of the log data for which data should be deleted
     * @param logId                    the id of the log data for which data should be deleted
     * @param endTime                  timestamp to be set to timestamp fields
     * @return a future task to finally detect if the deletion was successful
     */
    FutureTask<Exception> deleteData(LogServiceModuleInstance logServiceModuleInstance, final String guidField,
                                     final String logId, final String endTime) throws LogServiceException;

    /**
     * Deletes a log data entry for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data should be deleted
     * @param logIds                   the ids of the log data for which data should be deleted
     * @return a future task to finally detect if the deletion was successful
     */
    FutureTask<Exception> deleteData(LogServiceModuleInstance logServiceModuleInstance, List<String> logIds) throws LogServiceException;

    /**
     * Deletes a logged child data entry for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data should be deleted
     * @param guidField                the guid field of the log data for which data should be deleted
     * @param logId                    the id of the log data for which data should be deleted
     * @param guidChild                the guid field of the log child data for which the data should be deleted
     * @param childId                  the id of the log child for which data should be deleted
     * @return a future task to finally detect if the deletion was successful
     */
    FutureTask<Exception> deleteChildData(LogServiceModuleInstance logServiceModuleInstance, final String guidField,
                                          final String logId, final String guidChild, final String childId) throws LogServiceException;

    /**
     * Deletes a logged child data entry for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data should be deleted
     * @param logId                    the id of the log data for which data should be deleted
     * @param childIds                 list of ids to delete
     * @return a future task to finally detect if the deletion was successful
     */
    FutureTask<Exception> deleteChildData(LogServiceModuleInstance logServiceModuleInstance, final String logId,
                                          List<String> childIds) throws LogServiceException;

    /**
     * Deletes a logged child data entry for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data should be deleted
     * @param logId                    the id of the log data for which data should be deleted
     * @param guidChild                the guid field of the log child data for which the data should be deleted
     * @param endTime                  timestamp to be set to timestamp fields
     * @return a future task to finally detect if the deletion was successful
     */
    FutureTask<Exception> deleteChildData(LogServiceModuleInstance logServiceModuleInstance, final String logId,
                                          final String guidChild, final String endTime) throws LogServiceException;

    /**
     * Creates a log data entry for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data should be stored
     * @param endTime                  the end timestamp
     * @param logData                  the data of the log entry
     * @return a future task to finally detect if the insertion was successful
     */
    FutureTask<Exception> logData(LogServiceModuleInstance logServiceModuleInstance, final ZonedDateTime endTime, LogData logData) throws LogServiceException;

    /**
     * Creates a log data entry for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data should be stored
     * @param endTime                  the end timestamp
     * @param logData                  the data of the log entry
     * @param externalReferenceData    the data of the external reference
     * @return a future task to finally detect if the insertion was successful
     */
    FutureTask<Exception> logData(LogServiceModuleInstance logServiceModuleInstance, final ZonedDateTime endTime, LogData logData, ExternalReferenceData externalReferenceData) throws LogServiceException;

    /**
     * Searches for log data entries of the given index
     * The filter parameter must be a valid JQL filter
     *
     * @param logServiceModule         may be null if result is processed in the same thread
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data should be stored
     * @param indexPrefix              or search in all indexes if null or empty
     * @param offset                   offset of results
     * @param limit                    max size of results
     * @param sortField                for sorting the results
     * @param sortOrder                asc or desc
     * @param filter                   to filter the results
     * @param searchText               text search for query in lucene syntax, apply filter and searchString (optional)
     * @param mergeChildDocuments      merge child documents if true
     * @return log data entries
     * @throws LogServiceException
     */
    LogDataEntries getLogDataEntries(LogServiceModule logServiceModule, LogServiceModuleInstance logServiceModuleInstance, String indexPrefix, Integer offset, Integer limit, String sortField, String sortOrder, String filter, String searchText, boolean mergeChildDocuments) throws LogServiceException;

    /**
     * Gets finds the corresponding log or log data entries for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data is provided
     * @param logId                    of the log
     * @return the found logs or log data
     * @throws LogServiceException
     */
    LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, final String logId) throws LogServiceException;

    /**
     * Gets finds the corresponding log data entries for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data is provided
     * @param parentDataGuid           unique log_guid of the parent entry
     * @param logId                    of the log
     * @param childDataGuid            unique log_data_guid of the   entry
     * @param logDataId                of log data
     * @return the found log data entries
     * @throws LogServiceException
     */
    LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, final String parentDataGuid, final String logId, final String childDataGuid, final String logDataId) throws LogServiceException;

    /**
     * Gets finds the corresponding log data entries for the given parameters
     *
     * @param logServiceModuleInstance {@link LogServiceModuleInstance} for which the log data is provided
     * @param logGuid                  the guid of the log
     * @param logDataId                the id of the log data
     * @return the found log data entries
     * @throws LogServiceException
     */
    LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, final String logGuid, final String logDataId) throws LogServiceException;

}
