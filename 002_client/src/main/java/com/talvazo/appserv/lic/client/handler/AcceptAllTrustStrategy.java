/*
 * HttpCore 5 TLS trust rule that reports every certificate chain as trusted, whatever the chain or
 * authentication type.
 */
package com.talvazo.appserv.lic.client.handler;

import org.apache.hc.core5.ssl.TrustStrategy;

import java.security.cert.X509Certificate;

final class AcceptAllTrustStrategy
  implements TrustStrategy
{
  @Override
  public final boolean isTrusted(X509Certificate[] certificates, String authType)
  {
    return true;
  }
}
