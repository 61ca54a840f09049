/*
 * Turns exceptions into JSON JAX-RS responses, and turns such error responses back into
 * SystemException objects. Every responseForException overload ends in the (language, exception,
 * cookies) variant. The shorter overloads pass null cookies, or a language read from the request
 * headers. That variant picks the HTTP status and builds the body from
 * SystemException.asErrorResponseMap, and buildResponse attaches cookies only when some are given.
 * In the other direction, reconstructSystemException reads the response entity as a map and hands
 * it to createSystemExceptionFromErrorResponse, which resolves the error name against enum classes
 * supplied by the caller.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.WebErrorCode;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class ErrorResponseServiceImpl implements ErrorResponseService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ErrorResponseServiceImpl.class);

    private final BundleContext bundleContext;

    public ErrorResponseServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Shutdown only releases trackers through the shared helper, keyed by this instance.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Response responseForException(Exception ex) {
        return responseForException(ex, (NewCookie[]) null);
    }

    @Override
    public Response responseForException(Exception ex, NewCookie[] cookies) {
        // The String cast is required because a bare null would match both the HttpHeaders and the
        // String three-argument overloads.
        return responseForException((String) null, ex, cookies);
    }

    @Override
    public Response responseForException(HttpHeaders headers, Exception ex) {
        return responseForException(headers, ex, (NewCookie[]) null);
    }

    @Override
    public Response responseForException(HttpHeaders headers, Exception ex, NewCookie[] cookies) {
        // The language comes from the request headers through the interface's static helper.
        return responseForException(ErrorResponseService.getBpcLanguage(headers), ex, cookies);
    }

    @Override
    public Response responseForException(String language, Exception ex) {
        return responseForException(language, ex, (NewCookie[]) null);
    }

    @Override
    public Response responseForException(String language, Exception ex, NewCookie[] cookies) {
        if (ex instanceof SystemException sex) {
            // The language is stored on the exception before asErrorResponseMap builds the body
            // below.
            sex.setLanguage(language);

            // An existing "error" value is never overwritten; it is filled from the cause's
            // localized message only when it is absent and a cause exists.
            if (sex.get("error") == null) {
                if (sex.getCause() != null) {
                    sex.set("error", sex.getCause().getLocalizedMessage());
                }
            }

            var errorCode = sex.getErrorCode();

            // Error codes implementing WebErrorCode carry their own HTTP status; every other code
            // yields 500.
            if (errorCode instanceof WebErrorCode webErrorCode) {
                return buildResponse(webErrorCode.getResponseStatus(), cookies, sex.asErrorResponseMap());
            } else {
                return buildResponse(Response.Status.INTERNAL_SERVER_ERROR, cookies, sex.asErrorResponseMap());
            }
        }

        // Other exceptions are wrapped so the body has the same shape as for a SystemException.
        // UnsupportedOperationException gets the UNSUPPORTED_OPERATION code and status; everything
        // else gets UNEXPECTED.
        if (ex instanceof UnsupportedOperationException) {
            return buildResponse(
                    CoreErrorCode.UNSUPPORTED_OPERATION.getResponseStatus(),
                    cookies,
                    SystemException.wrap(ex, CoreErrorCode.UNSUPPORTED_OPERATION).asErrorResponseMap()
            );
        }

        return buildResponse(
                CoreErrorCode.UNEXPECTED.getResponseStatus(),
                cookies,
                SystemException.wrap(ex, CoreErrorCode.UNEXPECTED).asErrorResponseMap()
        );
    }

    private Response buildResponse(Response.Status status, NewCookie[] cookies, Object entity) {
        // With a null cookie array the cookie call is skipped; both branches send
        // application/json.
        if (cookies != null) {
            return Response
                    .status(status)
                    .type("application/json")
                    .cookie(cookies)
                    .entity(entity)
                    .build();
        }

        return Response
                .status(status)
                .type("application/json")
                .entity(entity)
                .build();
    }

    @Override
    public SystemException reconstructSystemException(Response response, List<Class<? extends Enum<?>>> errorCodeEnumClasses) {
        // Any failure yields null instead of an exception. That includes an unreadable entity, a
        // wrongly typed field, or a missing error name, which makes findErrorCodeByEnumName throw.
        // A body without an "error" key also yields null.
        try {
            Map<String, Object> errorResponseMap = asMap(response);

            if (errorResponseMap == null || !errorResponseMap.containsKey("error")) {
                return null;
            }

            return createSystemExceptionFromErrorResponse(errorResponseMap, errorCodeEnumClasses);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public SystemException createSystemExceptionFromErrorResponse(Map<String, Object> errorResponseMap, List<Class<? extends Enum<?>>> errorCodeEnumClasses) {
        if (errorResponseMap != null) {
            Map errorMap = (Map) errorResponseMap.get("error");

            if (errorMap != null) {
                String name = (String) errorMap.get("name");
                // An unknown name, or a null class list, leaves errorCode null, and the exception
                // is still built with it.
                ErrorCode errorCode = findErrorCodeByEnumName(name, errorCodeEnumClasses);
                String message = (String) errorMap.get("message");
                String messagePrefixKey = (String) errorMap.get("messagePrefixKey");
                String messageKey = (String) errorMap.get("messageKey");
                Map properties = (Map) errorMap.get("properties");

                // A messageKey takes precedence over the plain message: when both are present,
                // only the key reaches the constructor.
                if (messageKey != null) {
                    return new SystemException(errorCode, messagePrefixKey, messageKey, properties);
                } else {
                    return new SystemException(errorCode, messagePrefixKey, message, properties);
                }
            }
        }

        return null;
    }

    /**
     * Returns the constant named enumName from the first listed class that is an enum implementing
     * ErrorCode and has that constant. Classes lacking it are skipped through the caught
     * IllegalArgumentException.
     */
    private ErrorCode findErrorCodeByEnumName(String enumName, List<Class<? extends Enum<?>>> enumClasses) {
        Objects.requireNonNull(enumName, "enumName must not be null");

        if (enumClasses != null) {
            for (Class<? extends Enum<?>> enumClass : enumClasses) {
                if (isErrorCodeEnumClass(enumClass)) {
                    try {
                        // The raw Class cast is needed because the wildcard type cannot satisfy
                        // Enum.valueOf's generic bound.
                        return (ErrorCode) Enum.valueOf((Class) enumClass, enumName);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } else {
            return null;
        }

        return null;
    }

    private boolean isErrorCodeEnumClass(Class<? extends Enum<?>> enumClass) {
        return enumClass.isEnum()
               && ErrorCode.class.isAssignableFrom(enumClass);
    }

    @Override
    public Map<String, Object> asMap(Response response) {
        // The anonymous GenericType subclass keeps Map<String, Object> as its type argument at
        // runtime, so the entity reader knows the target type.
        return response.readEntity(new GenericType<>() {
        });
    }

}
