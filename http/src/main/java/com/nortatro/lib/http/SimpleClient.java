/*
 * Wraps an Apache HttpClient to send GET requests, JSON POSTs and form POSTs, and turns each reply
 * into a Response. The factories build clients with no automatic retries and no redirect
 * following, so a 3xx reply comes back as it is, with Location captured. The client and the cookie
 * store share state, so cookies carry across calls until clearCookies runs. Each public request
 * method builds its request, copies the caller's headers onto it and passes it to execute. Execute
 * reads status, headers, caching fields and body, then closes the response. Any IOException is
 * rethrown as IllegalStateException.
 */
package com.nortatro.lib.http;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SimpleClient {

  /**
   * Group 1 captures the seconds of a max-age directive: for "public, max-age=300" it yields
   * "300".
   */
  private static final Pattern CACHE_CONTROL_PATTERN = Pattern.compile("max-age=(\\d+)");
  /**
   * The English locale keeps weekday and month names parseable whatever the JVM's default locale
   * is. The zone is read from its name.
   */
  private static final DateTimeFormatter EXPIRES_DATE_FORMAT
      = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

  private BasicCookieStore cookieStore;
  private CloseableHttpClient httpClient;
  /**
   * Used only when the caller passes no header map. A caller-supplied map replaces these defaults
   * entirely rather than adding to them.
   */
  private static final ImmutableMap<String, String> defaultGetRequestHeaders = ImmutableMap
      .<String, String>builder()
      .put("Accept-Encoding", "gzip")
      .build();

  /**
   * Sets the JSON content type for post(url, body). A caller's map replaces both entries, so the
   * caller must supply Content-Type itself if the server needs it.
   */
  private static final ImmutableMap<String, String> defaultPostRequestHeaders = ImmutableMap
      .<String, String>builder()
      .put("Accept-Encoding", "gzip")
      .put("Content-Type", "application/json")
      .build();

  /**
   * The pool caps connections at 40 in total and 20 per route. Redirects are not followed, so
   * callers handle 3xx replies and Location themselves.
   */
  public static SimpleClient make() {
    BasicCookieStore cookieStore = new BasicCookieStore();
    CloseableHttpClient httpClient = HttpClientBuilder.create()
        .setMaxConnPerRoute(20)
        .setMaxConnTotal(40)
        .disableAutomaticRetries()
        .disableRedirectHandling()
        .setDefaultCookieStore(cookieStore)
        .build();

    return new SimpleClient(httpClient, cookieStore);
  }

  /**
   * Same client settings as make, except the connection manager comes from
   * SelfSignedCertTrustingConnectionManager.go().
   */
  public static SimpleClient makeTrustSelfSigned() {
    BasicCookieStore cookieStore = new BasicCookieStore();
    CloseableHttpClient httpClient = HttpClientBuilder.create()
        .setConnectionManager(SelfSignedCertTrustingConnectionManager.go())
        .setMaxConnPerRoute(20)
        .setMaxConnTotal(40)
        .disableAutomaticRetries()
        .disableRedirectHandling()
        .setDefaultCookieStore(cookieStore)
        .build();

    return new SimpleClient(httpClient, cookieStore);
  }

  /**
   * The cookie store passed here must be the one the client uses, or clearCookies will have no
   * effect on requests.
   */
  public SimpleClient(CloseableHttpClient httpClient, BasicCookieStore cookieStore) {
    this.httpClient = httpClient;
    this.cookieStore = cookieStore;
  }

  public Response get(String url) {
    return get(url, defaultGetRequestHeaders);
  }

  public Response get(String url, Map<String, String> requestHeaderMap) {
    try {
      Response result = new Response();
      HttpGet httpGet = new HttpGet(url);
      for (String header : requestHeaderMap.keySet()) {
        httpGet.addHeader(header, requestHeaderMap.get(header));
      }
      return execute(result, httpGet);

    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public Response post(String url, String body) {
    return post(url, body, defaultPostRequestHeaders);
  }

  public Response post(String url, String body, Map<String, String> requestHeaderMap) {
    try {
      Response result = new Response();
      HttpPost httpPost = new HttpPost(url);
      // The body text is encoded as UTF-8 bytes.
      httpPost.setEntity(new StringEntity(body, "UTF-8"));
      for (String header : requestHeaderMap.keySet()) {
        httpPost.addHeader(header, requestHeaderMap.get(header));
      }
      return execute(result, httpPost);

    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public Response postForm(
      String url, Map<String, String> parameterMap, Map<String, String> requestHeaderMap) {
    try {
      List<NameValuePair> parameters = new ArrayList<>();
      for (String param : parameterMap.keySet()) {
        parameters.add(new BasicNameValuePair(param, parameterMap.get(param)));
      }

      HttpPost httpPost = new HttpPost(url);
      // Parameters follow the key order of the map. Without a charset argument this entity
      // URL-encodes with ISO-8859-1.
      httpPost.setEntity(new UrlEncodedFormEntity(parameters));
      for (String header : requestHeaderMap.keySet()) {
        httpPost.addHeader(header, requestHeaderMap.get(header));
      }

      Response result = new Response();
      return execute(result, httpPost);

    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Drops every stored cookie so the next request carries none. The client and its pool stay in
   * use.
   */
  public void clearCookies() {
    cookieStore.clear();
  }

  /**
   * Reads the whole body with EntityUtils.toByteArray before the finally block closes the
   * response, so the returned Response never depends on an open stream.
   */
  private Response execute(Response result, HttpUriRequest request) throws IOException {
    CloseableHttpResponse response = httpClient.execute(request);
    try {
      result.responseCode = response.getStatusLine().getStatusCode();
      result.reasonPhrase = response.getStatusLine().getReasonPhrase();
      // Gives an empty string, not null, when no Location header is present.
      result.location = getCombinedHeaderValues(response, "Location");

      // Names are stored exactly as the server sent them, so Response lookups must use that same
      // casing.
      for (Header header : response.getAllHeaders()) {
        result.headers.put(header.getName(), header.getValue());
      }

      String cacheControlValue = getCombinedHeaderValues(response, "Cache-Control");
      // An absent header yields "" and a single empty token, which sets nothing. For "private,
      // max-age=60" the tokens are "private" and "max-age=60".
      String[] splitValues = cacheControlValue.split(",");
      for (String value : splitValues) {
        value = value.trim();

        // The pattern searches the whole header text rather than the token. For max-age=60 the
        // field becomes now plus 60 seconds, an absolute instant. A digit run too long for a long
        // throws NumberFormatException.
        Matcher matcher = CACHE_CONTROL_PATTERN.matcher(cacheControlValue);
        if (matcher.find()) {
          String maxAgeSeconds = matcher.group(1);
          result.cacheControlMaxAge = Instant.now().plusSeconds(Long.valueOf(maxAgeSeconds));
        }

        // Tokens are compared exactly after trimming, so "Private" or "no-cache=Set-Cookie" leave
        // the flags false.
        if ("private".equals(value)) {
          result.cacheControlPrivate = true;
        }

        if ("no-cache".equals(value)) {
          result.cacheControlNoCache = true;
        }
      }

      // Several Expires headers are joined with ", ". The joined text does not parse, so it ends
      // up in the EPOCH branch.
      String expiresHeader = getCombinedHeaderValues(response, "Expires");
      try {
        // An empty or absent header leaves expires null, which is distinct from the EPOCH set for
        // an unparseable value.
        result.expires = Strings.isNullOrEmpty(expiresHeader)
            ? null
            : ZonedDateTime.parse(expiresHeader, EXPIRES_DATE_FORMAT).toInstant();

      } catch (DateTimeParseException e) {
        // An invalid date, such as "0", means already expired (RFC 7234, 5.3)
        result.expires = Instant.EPOCH;
      }

      result.contentType = getCombinedHeaderValues(response, "Content-Type");
      result.contentEncoding = getCombinedHeaderValues(response, "Content-Encoding");
      result.accessControlAllowOrigin
          = getCombinedHeaderValues(response, "Access-Control-Allow-Origin");
      // A reply without an entity, such as a 204, gets an empty array, so getBodyString decodes ""
      // instead of failing.
      result.bodyBytes = response.getEntity() == null
          ? new byte[0]
          : EntityUtils.toByteArray(response.getEntity());
      return result;

    } finally {
      response.close();
    }
  }

  /** Joins all values of the named header with ", "; empty string when the header is absent. */
  private static String getCombinedHeaderValues(HttpResponse response, String headerName) {
    // getHeaders matches names ignoring case and keeps arrival order: two Vary headers, "Accept"
    // and "Origin", give "Accept, Origin".
    Header[] headers = response.getHeaders(headerName);
    StringJoiner joiner = new StringJoiner(", ");

    for (Header header : headers) {
      joiner.add(header.getValue());
    }

    return joiner.toString();
  }

}
