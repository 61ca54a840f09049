/*
 * Defines how exceptions become JAX-RS Responses, optionally with the caller's headers, the user
 * login or cookies to attach. It also defines how to rebuild a SystemException from such a
 * response or from its map form. getBpcLanguage is the only method with a body.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

public interface ErrorResponseService {

  /**
   * Reads the X-BPC-Language header. It falls back to "en" when headers is null or the header is
   * missing or empty.
   */
  static String getBpcLanguage(final HttpHeaders headers) {

    String language = headers == null ? null : headers.getHeaderString("X-BPC-Language");
    if (StringUtil.isNullOrEmpty(language))
      language = "en";

    return language;
  }

  Response responseForException(Exception exception);

  Response responseForException(Exception exception, NewCookie[] cookies);

  Response responseForException(HttpHeaders headers, Exception exception);

  Response responseForException(HttpHeaders headers, Exception exception, NewCookie[] cookies);

  Response responseForException(String userLogin, Exception exception);

  Response responseForException(String userLogin, Exception exception, NewCookie[] cookies);

  /**
   * localePropertyFileClasses lists the enum classes that the rebuilt exception can draw its
   * localized messages from.
   */
  SystemException reconstructSystemException(Response response, List<Class<? extends Enum<?>>> localePropertyFileClasses);

  SystemException createSystemExceptionFromErrorResponse(
          final Map<String, Object> errorMap,
          final List<Class<? extends Enum<?>>> localePropertyFileClasses
  );

  Map<String, Object> asMap(Response response);
}
