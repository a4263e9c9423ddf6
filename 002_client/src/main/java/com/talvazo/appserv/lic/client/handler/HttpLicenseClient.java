/*
 * Sends one blocking HTTP request to a license server and turns the reply into a ResponseBody. A
 * static requester and one shared HttpCoreContext are built once when the class loads, and every
 * call reuses them. The socket timeout and the per-request timeout both come from
 * LicenseServerClient.timeout. The JSON body is always taken from the static
 * LicenseServerClient.applicationInfo, so that field must be set before any call. A transport or
 * protocol failure comes back as null rather than as an exception.
 */
package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.client.crypto.JsonCodec;
import com.talvazo.appserv.lic.client.handler.bean.ResponseBody;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.impl.bootstrap.HttpRequester;
import org.apache.hc.core5.http.impl.bootstrap.RequesterBootstrap;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.protocol.HttpCoreContext;
import org.apache.hc.core5.ssl.SSLContexts;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

final class HttpLicenseClient<T>
{
  private static HttpRequester requester;
  /**
   * Shared by every request on every thread, since sendRequest is static.
   */
  private static final HttpCoreContext context;
  
  static
  {
    context = HttpCoreContext.create();
    try
    {
      // A null key store and no trust strategy leave certificate checks to the platform's default
      // trust managers.
      requester = RequesterBootstrap.bootstrap().setSocketConfig(SocketConfig.custom().setSoTimeout(LicenseServerClient.timeout).build()).setSslContext(SSLContexts.custom().loadTrustMaterial((KeyStore)null, null).build()).create();
    }
    catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException exception) {}
  }
  
  HttpLicenseClient() {}
  
  // sends the current application info as JSON body; the map entries become request headers
  public static ResponseBody sendRequest(String url, Method method, Map headers)
  {
    ResponseBody responseBody = null;
    URI uri;
    // The target host comes from the URL's scheme, host and port; a URL without an explicit port
    // yields -1 from URI.getPort.
    HttpHost host = new HttpHost((uri = URI.create(url)).getScheme(), uri.getHost(), uri.getPort());
    BasicClassicHttpRequest request = new BasicClassicHttpRequest(method, uri);
    Iterator iterator;
    // Null headers are allowed: registerConsumer and unregisterConsumer pass null, and
    // applyLicense passes its two key headers.
    if (headers != null) {
      for (iterator = headers.entrySet().iterator(); iterator.hasNext();)
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        request.addHeader((String)entry.getKey(), entry.getValue());
      }
    }
    // The same application-info JSON is attached whatever the method, DELETE included.
    request.setEntity(new StringEntity(JsonCodec.toJson2(LicenseServerClient.applicationInfo), ContentType.APPLICATION_JSON));
    try
    {
      // Blocks for up to the 30-second timeout; JsonResponseHandler parses the body whatever the
      // status code.
      responseBody = requester.execute(host, request, LicenseServerClient.timeout, context, new JsonResponseHandler<>());
    }
    catch (HttpException | IOException exception)
    {
      // Failures are logged only at FINE level and reported by returning null, which callers must
      // check.
      LicenseServerClient.logger.fine(exception.getMessage());
    }
    return responseBody;
  }
}
