/*
 * Runs SimpleClient against a local MockWebServer. Each test queues canned responses, makes calls,
 * then takes the recorded requests in arrival order to check what was sent, and reads Response
 * fields to check what was parsed. JUnit builds a new instance per test method, so each test gets
 * a fresh server and client.
 */
package com.nortatro.lib.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.time.Instant;
import javax.net.ssl.SSLException;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SimpleClientTest {

  private final MockWebServer server = new MockWebServer();
  private final SimpleClient client = SimpleClient.make();

  @BeforeEach
  void startServer() throws IOException {
    server.start();
  }

  @AfterEach
  void stopServer() {
    server.close();
  }

  /**
   * Queues one response and returns a URL on this server. The server hands out queued responses in
   * order whatever the path, so tests that queue several responses reuse the first URL.
   */
  private String reply(MockResponse.Builder response) {
    server.enqueue(response.build());
    return server.url("/api").toString();
  }

  @Test
  void getFillsTheResponseAndAsksForGzip() throws Exception {
    String url = reply(new MockResponse.Builder().addHeader("Content-Type", "text/plain")
        .addHeader("X-Two", "a").addHeader("X-Two", "b").body("hello"));

    Response response = client.get(url);

    // The test never asks for gzip, so this header shows the client adds Accept-Encoding on its
    // own.
    assertEquals("gzip", server.takeRequest().getHeaders().get("Accept-Encoding"));
    assertEquals(200, response.responseCode);
    assertEquals("OK", response.reasonPhrase);
    assertEquals("text/plain", response.contentType);
    // A header sent twice keeps both values, in order, under one name.
    assertEquals(ImmutableList.of("a", "b"), response.headers.get("X-Two"));
    assertEquals("hello", response.getBodyString());
    assertNull(response.expires);
    assertNull(response.cacheControlMaxAge);
  }

  @Test
  void getSendsTheCallersHeaders() throws Exception {
    String url = reply(new MockResponse.Builder());

    client.get(url, ImmutableMap.of("X-Token", "abc"));

    assertEquals("abc", server.takeRequest().getHeaders().get("X-Token"));
  }

  @Test
  void postSendsJsonOrTheCallersHeaders() throws Exception {
    String url = reply(new MockResponse.Builder());
    // A second response is queued because each post consumes one; its URL is not needed.
    reply(new MockResponse.Builder());

    client.post(url, "{\"name\":\"Zoë\"}");
    // Passing Content-Type in the headers replaces the application/json that the plain post sets.
    // The non-ASCII body above arrives as UTF-8.
    client.post(url, "a b", ImmutableMap.of("Content-Type", "text/plain", "X-Token", "abc"));

    RecordedRequest json = server.takeRequest();
    assertEquals("application/json", json.getHeaders().get("Content-Type"));
    assertEquals("{\"name\":\"Zoë\"}", json.getBody().utf8());
    RecordedRequest text = server.takeRequest();
    assertEquals("text/plain", text.getHeaders().get("Content-Type"));
    assertEquals("abc", text.getHeaders().get("X-Token"));
    assertEquals("a b", text.getBody().utf8());
  }

  @Test
  void postFormSendsTheParametersUrlEncoded() throws Exception {
    String url = reply(new MockResponse.Builder());

    client.postForm(url, ImmutableMap.of("name", "Ann Lee", "q", "a&b"),
        ImmutableMap.of("X-Token", "abc"));

    RecordedRequest request = server.takeRequest();
    assertTrue(request.getHeaders().get("Content-Type")
        .startsWith("application/x-www-form-urlencoded"));
    assertEquals("abc", request.getHeaders().get("X-Token"));
    // Spaces become + and & becomes %26, so the values Ann Lee and a&b keep their pair boundaries.
    assertEquals("name=Ann+Lee&q=a%26b", request.getBody().utf8());
  }

  @Test
  void redirectAndCacheHeadersFillTheirFields() {
    String url = reply(new MockResponse.Builder().code(302).addHeader("Location", "/next")
        .addHeader("Cache-Control", "private, no-cache, max-age=60")
        .addHeader("Expires", "Thu, 01 Jan 2037 00:00:00 GMT")
        .addHeader("Content-Encoding", "identity")
        .addHeader("Access-Control-Allow-Origin", "*"));

    Response response = client.get(url);

    assertEquals(302, response.responseCode);
    // Only one request reached the server, so the 302 went back to the caller rather than being
    // followed to /next.
    assertEquals(1, server.getRequestCount());
    assertEquals("/next", response.location);
    assertTrue(response.cacheControlPrivate);
    assertTrue(response.cacheControlNoCache);
    // max-age is stored as an absolute Instant, now plus 60 s. Subtracting the current time gives
    // the seconds left, for example 59 if a second has passed, and up to 5 s of elapsed time is
    // allowed.
    long maxAge = response.cacheControlMaxAge.getEpochSecond() - Instant.now().getEpochSecond();
    assertTrue(maxAge > 55 && maxAge <= 60, "max-age " + maxAge);
    assertEquals(Instant.parse("2037-01-01T00:00:00Z"), response.expires);
    assertEquals("identity", response.contentEncoding);
    assertEquals("*", response.accessControlAllowOrigin);
  }

  @Test
  void bodilessReplyWithInvalidExpiresIsReadAsAlreadyExpired() {
    // Expires 0 is not a date, and the client reads it as Instant.EPOCH, meaning already expired.
    // A 204 has no body, which reads as the empty string.
    String url = reply(new MockResponse.Builder().code(204).addHeader("Expires", "0"));

    Response response = client.get(url);

    assertEquals(204, response.responseCode);
    assertEquals("", response.getBodyString());
    assertEquals(Instant.EPOCH, response.expires);
  }

  @Test
  void cookiesAreSentBackUntilCleared() throws Exception {
    String url = reply(new MockResponse.Builder().addHeader("Set-Cookie", "session=abc"));
    // Three responses are queued for three gets. The first sets the cookie, the second request
    // must carry it, and after clearCookies the third must not.
    reply(new MockResponse.Builder());
    reply(new MockResponse.Builder());

    client.get(url);
    client.get(url);
    client.clearCookies();
    client.get(url);

    assertNull(server.takeRequest().getHeaders().get("Cookie"));
    assertEquals("session=abc", server.takeRequest().getHeaders().get("Cookie"));
    assertNull(server.takeRequest().getHeaders().get("Cookie"));
  }

  @Test
  void trustSelfSignedReachesHttpsAndHttpWhereMakeRefuses() throws Exception {
    HeldCertificate certificate = new HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost").build();
    try (MockWebServer httpsServer = new MockWebServer()) {
      httpsServer.useHttps(new HandshakeCertificates.Builder()
          .heldCertificate(certificate).build().sslSocketFactory());
      httpsServer.start();
      httpsServer.enqueue(new MockResponse.Builder().body("secure").build());
      httpsServer.enqueue(new MockResponse.Builder().build());
      String httpsUrl = httpsServer.url("/").toString();

      // The client from make rejects the unknown self-signed certificate during the handshake and
      // reports it as IllegalStateException with the SSLException as its cause.
      IllegalStateException refused
          = assertThrows(IllegalStateException.class, () -> client.get(httpsUrl));
      assertInstanceOf(SSLException.class, refused.getCause());

      SimpleClient trusting = SimpleClient.makeTrustSelfSigned();
      assertEquals("secure", trusting.get(httpsUrl).getBodyString());
      // The trusting client still speaks plain http, here to the shared server queued through
      // reply.
      assertEquals(200, trusting.get(reply(new MockResponse.Builder())).responseCode);
    }
  }

  /**
   * Target for bodyAs. It has private fields without setters, which the assertions below show are
   * filled from the JSON keys name and count.
   */
  static class Item {
    private String name;
    private int count;
  }

  @Test
  void responseChecksPassOnRightValuesAndThrowOnWrongOnes() {
    String url = reply(new MockResponse.Builder().addHeader("X-One", "1")
        .addHeader("X-Two", "a").addHeader("X-Two", "b").body("{\"name\":\"Ann\",\"count\":2}"));
    Response response = client.get(url);

    assertEquals("1", response.getHeader("X-One"));
    response.assertOneHeader("X-One", "1");
    response.assertNoHeader("X-None");
    response.assertBodyContains("\"Ann\"");
    Item item = response.bodyAs(Item.class);
    assertEquals("Ann", item.name);
    assertEquals(2, item.count);

    assertThrows(IllegalStateException.class, () -> response.getHeader("X-None"));
    assertThrows(IllegalStateException.class, () -> response.assertOneHeader("X-One", "2"));
    // X-Two has values a and b, so asserting exactly one value fails even though a is among them.
    assertThrows(IllegalStateException.class, () -> response.assertOneHeader("X-Two", "a"));
    assertThrows(IllegalStateException.class, () -> response.assertNoHeader("X-One"));
    assertThrows(IllegalStateException.class, () -> response.assertBodyContains("Bob"));
    // A JSON object cannot map to an array type, and the failure comes back as
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> response.bodyAs(String[].class));
  }

}
