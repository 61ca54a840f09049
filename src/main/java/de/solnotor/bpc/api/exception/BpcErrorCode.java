/*
 * Maps each error condition to a numeric code and the HTTP status that a web response for it
 * should carry, and exposes both through the WebErrorCode accessors. The numbers fall into ranges
 * by area: small numbers for general errors, the 10000s for validation, 12000s for OpenSearch,
 * 25000s for backups, 26000s for storage and 35100s for connection tests. The constants are not
 * declared in numeric order, so the ordinal says nothing about the number. All numbers shown are
 * distinct, but nothing in the enum enforces that, so new constants need a number not yet used.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

public enum BpcErrorCode implements WebErrorCode {

  MAINTENANCE_MODE_ENABLED(2, Response.Status.SERVICE_UNAVAILABLE),
  JSON_GENERATION_FAILED(5, Response.Status.INTERNAL_SERVER_ERROR),
  SERVICE_NOT_FOUND(6, Response.Status.NOT_FOUND),
  /**
   * Maps to 202 Accepted, a success status, so a response built from this code is not an HTTP
   * error status even though it comes from the error enum.
   */
  FRONTEND_WARNING(8, Response.Status.ACCEPTED),
  MODULE_NOT_FOUND(20, Response.Status.NOT_FOUND),
  MODULE_INSTANCE_NOT_FOUND(21, Response.Status.NOT_FOUND),
  MODULE_INSTANCE_EXISTS_ALREADY(22, Response.Status.INTERNAL_SERVER_ERROR),
  MODULE_INSTANCE_CREATE_FAILED(23, Response.Status.INTERNAL_SERVER_ERROR),
  MODULE_NOT_INSTANTIABLE(24, Response.Status.NOT_ACCEPTABLE),
  MODULE_CONFIGURATION_MISSING(25, Response.Status.NOT_FOUND),
  AUTHENTICATION_APIKEY_PROBLEM(541, Response.Status.UNAUTHORIZED),
  VALIDATION_MISSING_INPUT(10000, Response.Status.BAD_REQUEST),
  VALIDATION_INVALID_INPUT(10010, Response.Status.BAD_REQUEST),
  DATABASE_DATASOURCE_NOT_FOUND(11010, Response.Status.NOT_FOUND),
  /**
   * Uses 7 from the general low range, unlike the other OPENSEARCH_ constants, which sit in the
   * 12000s.
   */
  OPENSEARCH_FAILED(7, Response.Status.INTERNAL_SERVER_ERROR),
  OPENSEARCH_EXCEPTION(12000, Response.Status.INTERNAL_SERVER_ERROR),
  OPENSEARCH_MAPPING(12010, Response.Status.INTERNAL_SERVER_ERROR),
  OPENSEARCH_INDEX_NOT_FOUND(12020, Response.Status.NOT_FOUND),
  OPENSEARCH_INDEX_MAPPING_NOT_FOUND(12030, Response.Status.NOT_FOUND),
  BACKUP_REPOSITORY_NOT_FOUND(25000, Response.Status.NOT_FOUND),
  BACKUP_NOT_FOUND(25010, Response.Status.NOT_FOUND),
  BACKUP_INDEX_NOT_FOUND(25015, Response.Status.NOT_FOUND),
  BACKUP_CREATION_FAILED(25050, Response.Status.INTERNAL_SERVER_ERROR),
  BACKUP_REPOSITORY_FAILURE(25060, Response.Status.INTERNAL_SERVER_ERROR),
  BACKUP_JOB_NOT_FOUND(25080, Response.Status.NOT_FOUND),
  /**
   * The storage constants run 26020, 26015, 26040, 26010 and so on, so a reader looking for the
   * next free number should check the whole group.
   */
  STORAGE_PREPARE_STORE_FAILED(26020, Response.Status.INTERNAL_SERVER_ERROR),
  STORAGE_ITEM_EXISTS_ALREADY(26015, Response.Status.FORBIDDEN),
  STORAGE_JSON_PROCESSING_EXCEPTION(26040, Response.Status.INTERNAL_SERVER_ERROR),
  STORAGE_ITEM_NOT_FOUND(26010, Response.Status.NOT_FOUND),
  STORAGE_ACCESS_RIGHTS_NOT_SUFFICIENT(26050, Response.Status.FORBIDDEN),
  STORAGE_ITEM_VALIDATION_FAILED(26016, Response.Status.NOT_ACCEPTABLE),
  STORAGE_STORE_NOT_FOUND(26000, Response.Status.NOT_FOUND),
  STORAGE_JSON_PARSE_EXCEPTION(26030, Response.Status.INTERNAL_SERVER_ERROR),
  IM_UNSUPPORTED_OPERATION(33001, Response.Status.SERVICE_UNAVAILABLE),
  NO_SUITABLE_CONNECTION_TESTER_EXISTS(35100, Response.Status.NOT_IMPLEMENTED),
  CONNECTION_TEST_FAILED(35101, Response.Status.INTERNAL_SERVER_ERROR);

  /**
   * Numeric code that getNumber returns; it is separate from the HTTP status.
   */
  private final int number;

  /**
   * HTTP status that getResponseStatus returns.
   */
  private final Response.Status responseStatus;

  BpcErrorCode(final int number, final Response.Status responseStatus) {

    this.number = number;
    this.responseStatus = responseStatus;
  }

  @Override
  public int getNumber() {

    return this.number;
  }

  @Override
  public Response.Status getResponseStatus() {

    return this.responseStatus;
  }

}
