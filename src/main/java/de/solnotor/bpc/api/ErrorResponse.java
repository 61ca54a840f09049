/*
 * Builds JAX-RS error responses by handing the work to an ErrorResponseService found through OSGi.
 * Each static entry point starts a builder and sets one option, and further options are chained on
 * it. build then takes the service from the given tracker, or from a short-lived tracker on this
 * bundle's context, and picks the overload that matches the language input. When no service is
 * found, build returns a fixed 500 JSON response and reconstructSystemException returns null, so
 * neither throws for a missing service.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class ErrorResponse {


	/**
	 * Every static entry creates a new builder, so separate calls never share option state.
	 */
	public static ErrorResponseBuilder forException(Exception ex) {
		return ErrorResponseBuilder.newInstance().forException(ex);
	}

	public static ErrorResponseBuilder usingTracker(BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker) {
		return ErrorResponseBuilder.newInstance().usingTracker(errorResponseServiceTracker);
	}

	public static ErrorResponseBuilder languageFrom(HttpHeaders httpHeaders) {
		return ErrorResponseBuilder.newInstance().languageFrom(httpHeaders);
	}

	public static ErrorResponseBuilder language(String language) {
		return ErrorResponseBuilder.newInstance().language(language);
	}


	/**
	 * Only the tracker and the response are null-checked; errorCodeEnumClasses is passed to the
	 * service as it is, and may be null.
	 */
	public static SystemException reconstructSystemException(BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker, Response response, List<Class<? extends Enum<?>>> errorCodeEnumClasses) {

		Objects.requireNonNull(errorResponseServiceTracker, "errorResponseServiceTracker must not be null");
		Objects.requireNonNull(response, "response must not be null");

		try {
			return errorResponseServiceTracker.getService().reconstructSystemException(response, errorCodeEnumClasses);
		} catch (ServiceNotFoundException snfex) {
			return null;
		}
	}

	/**
	 * Same as the tracker overload, but the service is resolved through a temporary tracker on
	 * each call.
	 */
	public static SystemException reconstructSystemException(Response response, List<Class<? extends Enum<?>>> errorCodeEnumClasses) {

		Objects.requireNonNull(response, "response must not be null");

		try {
			return getErrorResponseService().reconstructSystemException(response, errorCodeEnumClasses);
		} catch (ServiceNotFoundException snfex) {
			return null;
		}
	}


	/**
	 * ErrorResponseBuilder
	 * ====================
	 *
	 * The default (recommended) usage:
	 * <pre>
	 * 	ErrorResponse.forException(ex)
	 * 		.languageFrom(httpHeaders)
	 * 		.build();
	 * </pre>
	 *
	 * <p>
	 * In case no ErrorResponseService can be resolved this code does not throw an exception but
	 * returns a workaround response instead.
	 *
	 */
	public static class ErrorResponseBuilder {

		/**
		 * All options start as null, and build reads null as "not set".
		 */
		private Exception ex = null;
		private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker = null;
		private HttpHeaders httpHeaders = null;
		private String language = null;
		private NewCookie[] cookies = null;


		private ErrorResponseBuilder() {
		}

		private static ErrorResponseBuilder newInstance() {
			return new ErrorResponseBuilder();
		}


		public ErrorResponseBuilder forException(Exception ex) {
			this.ex = ex;
			return this;
		}

		public ErrorResponseBuilder usingTracker(BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker) {
			this.errorResponseServiceTracker = errorResponseServiceTracker;
			return this;
		}

		public ErrorResponseBuilder languageFrom(HttpHeaders httpHeaders) {
			this.httpHeaders = httpHeaders;
			return this;
		}

		public ErrorResponseBuilder language(String language) {
			this.language = language;
			return this;
		}

		public ErrorResponseBuilder cookies(NewCookie[] cookies) {
			this.cookies = cookies;
			return this;
		}


		public Response build() {
			try {
				// A tracker set with usingTracker takes priority; otherwise a temporary one is
				// opened and closed inside getErrorResponseService.
				ErrorResponseService errorResponseService = (errorResponseServiceTracker != null) ? errorResponseServiceTracker.getService() : getErrorResponseService();

				// An explicit language wins over headers: with language("en") and
				// languageFrom(headers) both set, the language string overload is used and the
				// headers are ignored.
				if (language != null) {
					return errorResponseService.responseForException(language, ex, cookies);
				} else if (httpHeaders != null) {
					return errorResponseService.responseForException(httpHeaders, ex, cookies);
				} else {
					// Neither a language nor headers was given, so the service's default overload
					// decides the language.
					return errorResponseService.responseForException(ex, cookies);
				}
			} catch (ServiceNotFoundException snfex) {
				// Only ServiceNotFoundException is caught here; runtime exceptions thrown by the
				// service reach the caller.
				return shouldNotHappenWorkaroundResponse();
			}
		}

		private Response shouldNotHappenWorkaroundResponse() {
			// Status 500 with the body {"error":{"code":1,"name":"UNEXPECTED","message":...}}; any
			// cookies set on the builder are not attached.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON)
				.entity(Map.of("error", Map.of("code", 1, "name", "UNEXPECTED", "message", "Failed to get the mandatory error response service."))).build();
		}

	}


	private static ErrorResponseService getErrorResponseService() throws ServiceNotFoundException {
		// The BundleContext comes from the bundle that loaded ErrorResponse, so this needs the
		// class to run inside an OSGi framework.
		BundleContext bundleContext = FrameworkUtil.getBundle(ErrorResponse.class).getBundleContext();

		// try-with-resources closes the tracker as soon as getService returns, so each call opens
		// a new tracker.
		try (BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class)) {
			return errorResponseServiceTracker.getService();
		}
	}

}
