package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.LicenseUtils;
import com.talvazo.appserv.lic.client.handler.bean.ResponseBody;
import com.talvazo.enterprise.hc.core.http.ContentType;
import com.talvazo.enterprise.hc.core.http.HttpException;
import com.talvazo.enterprise.hc.core.http.HttpHost;
import com.talvazo.enterprise.hc.core.http.Method;
import com.talvazo.enterprise.hc.core.http.impl.bootstrap.HttpRequester;
import com.talvazo.enterprise.hc.core.http.impl.bootstrap.RequesterBootstrap;
import com.talvazo.enterprise.hc.core.http.io.SocketConfig;
import com.talvazo.enterprise.hc.core.http.io.entity.StringEntity;
import com.talvazo.enterprise.hc.core.http.message.BasicClassicHttpRequest;
import com.talvazo.enterprise.hc.core.http.protocol.HttpCoreContext;
import com.talvazo.enterprise.hc.core.ssl.SSLContexts;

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
  private static final HttpCoreContext context;
  
  static
  {
    context = HttpCoreContext.create();
    try
    {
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
    HttpHost host = new HttpHost((uri = URI.create(url)).getScheme(), uri.getHost(), uri.getPort());
    BasicClassicHttpRequest request = new BasicClassicHttpRequest(method, uri);
    Iterator iterator;
    if (headers != null) {
      for (iterator = headers.entrySet().iterator(); iterator.hasNext();)
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        request.addHeader((String)entry.getKey(), entry.getValue());
      }
    }
    request.setEntity(new StringEntity(LicenseUtils.toJson(LicenseServerClient.applicationInfo), ContentType.APPLICATION_JSON));
    try
    {
      responseBody = requester.execute(host, request, LicenseServerClient.timeout, context, new JsonResponseHandler<>());
    }
    catch (HttpException | IOException exception)
    {
      LicenseServerClient.logger.fine(exception.getMessage());
    }
    return responseBody;
  }
}
