/*
 * Builds a pooling HttpClient connection manager in which http goes through the plain socket
 * factory and https goes through a TLS factory. That TLS context accepts a one-certificate
 * self-signed server chain as well as any chain the default trust store accepts. Each call to go
 * returns a new manager with its own pool.
 */
package com.nortatro.lib.http;

import java.security.GeneralSecurityException;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

/** A pooling connection manager whose https scheme trusts self-signed server certificates. */
public class SelfSignedCertTrustingConnectionManager {

  public static PoolingHttpClientConnectionManager go() {
    try {
      SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
          new SSLContextBuilder().loadTrustMaterial(new TrustSelfSignedStrategy()).build());
      return new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
          .register("http", PlainConnectionSocketFactory.getSocketFactory())
          .register("https", sslSocketFactory)
          .build());

    } catch (GeneralSecurityException e) {
      // Turns the checked context-building failure into an unchecked one, so callers of go need no
      // throws clause.
      throw new IllegalStateException(e);
    }
  }

}
