/*
 * Holds the result of one HTTP exchange as public fields that SimpleClient fills in: status,
 * selected header values, every header in a multimap, and the raw body bytes. The assert and
 * getter methods read that multimap. Its keys match header names exactly as they were stored, so
 * the lookup is case-sensitive, and a failed check throws IllegalStateException through Guava
 * checkState. The body helpers decode bodyBytes as UTF-8, and bodyAs then binds that text to a
 * class with Jackson, using fields only.
 */
package com.nortatro.lib.http;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;
import static com.google.common.base.Preconditions.checkState;

import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.Collection;

public class Response {

  public int responseCode;
  public String reasonPhrase;
  public Instant expires;
  public String contentType;
  public String contentEncoding;
  public String location;
  public Instant cacheControlMaxAge;
  public boolean cacheControlPrivate;
  public boolean cacheControlNoCache;
  public String accessControlAllowOrigin;

  /**
   * ArrayListMultimap keeps every value of a repeated header in arrival order, so the size checks
   * below can see duplicates.
   */
  public Multimap<String, String> headers = ArrayListMultimap.create();
  public byte[] bodyBytes;

  /**
   * Passes only when the header occurs exactly once with an exactly equal value. Two identical
   * values still fail the count check.
   */
  public void assertOneHeader(String headerName, String expectedValue) {
    Collection<String> headerValues = headers.get(headerName);
    checkState(headerValues.size() == 1,
        "Expected 1 '%s' header but found %s",
        headerName, headerValues.size());
    String actualValue = headerValues.iterator().next();
    checkState(actualValue.equals(expectedValue),
        "expected='%s'; actual='%s'",
        expectedValue, actualValue);
  }

  public void assertNoHeader(String headerName) {
    Collection<String> headerValues = headers.get(headerName);
    checkState(headerValues.isEmpty(),
        "Expected no '%s' header",
        headerName);
  }

  /**
   * Uses the same single-value rule as assertOneHeader but returns the value. An absent header
   * throws here instead of giving null.
   */
  public String getHeader(String headerName) {
    Collection<String> headerValues = headers.get(headerName);
    checkState(1 == headerValues.size(),
        "Expected one value for header '%s' but found %s", headerName, headerValues.size());
    return headerValues.iterator().next();
  }

  public String getBodyString() {
    try {
      // UTF-8 is always supported, so the catch below is not expected to run.
      return new String(this.bodyBytes, "UTF-8");

    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public void assertBodyContains(String content) {
    checkState(getBodyString().contains(content),
        "Expected response body to contain '%s'", content);
  }

  public <T> T bodyAs(Class<T> theClass) {
    ObjectMapper mapper = new ObjectMapper();
    // Turning off all auto-detection and then enabling only fields means getters, setters and
    // creators are ignored. JSON properties map straight to field names, private fields included.
    mapper.setVisibility(PropertyAccessor.ALL, NONE);
    mapper.setVisibility(PropertyAccessor.FIELD, ANY);

    try {
      String bodyString = getBodyString();
      return mapper.readValue(bodyString, theClass);

    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

}
