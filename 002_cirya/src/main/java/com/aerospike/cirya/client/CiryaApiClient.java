package com.aerospike.cirya.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.GenericType;

/**
 * An ApiClient that keeps the server's session: the cookie "cirya.config.file" that beginning a
 * session sets is sent back on every later call of this instance.
 */
public class CiryaApiClient extends ApiClient {

  private static final String CONFIG_COOKIE_NAME = "cirya.config.file";

  private final AtomicReference<String> configCookie = new AtomicReference<>();

  @Override
  public <T> ApiResponse<T> invokeAPI(String path, String method, List<Pair> queryParams, Object body,
      Map<String, String> headerParams, Map<String, Object> formParams, String accept, String contentType,
      String[] authNames, GenericType<T> returnType) throws ApiException {
    String cookie = configCookie.get();
    if (cookie != null) {
      headerParams.put("Cookie", cookie);
    }
    ApiResponse<T> response = super.invokeAPI(path, method, queryParams, body, headerParams, formParams, accept,
        contentType, authNames, returnType);
    List<String> setCookies = response.getHeaders().get("Set-Cookie");
    if (setCookies != null) {
      for (String setCookie : setCookies) {
        // name=value comes first; the attributes after ';' are not sent back.
        String nameValue = setCookie.split(";", 2)[0].trim();
        if (nameValue.startsWith(CONFIG_COOKIE_NAME + "=")) {
          String value = nameValue.substring(CONFIG_COOKIE_NAME.length() + 1).replace("\"", "");
          configCookie.set(value.isEmpty() ? null : nameValue);
        }
      }
    }
    return response;
  }
}
