/*
 * Sends one HTTP request through a shared Apache HttpCore requester and returns the decoded
 * ResponseBody. It returns null when the exchange fails with an HTTP or I/O error. Static setup
 * builds the requester once with LicenseRequester's socket timeout and an SSL context using the
 * JVM's default trust managers. Whatever the method, each request carries LicenseRequester's
 * current ApplicationInfo as a JSON body, so callers set that first.
 */
package com.talvazo.appserv.lic.client.handler;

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
import com.talvazo.appserv.lic.client.crypto.JsonCodec;

import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
final class LicenseHttpClient<T> {
    private static HttpRequester httpRequester;
    /**
     * One context object is reused by every call.
     */
    private static final HttpCoreContext httpContext = HttpCoreContext.create();

    static {
        try {
            final SocketConfig config = SocketConfig.custom()
                    .setSoTimeout(LicenseRequester.socketTimeout).build();

            final SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial((KeyStore) null, null)
                    .build();

            httpRequester = RequesterBootstrap.bootstrap()
                    .setSocketConfig(config)
                    .setSslContext(sslContext).create();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
        }
    }

    private LicenseHttpClient() {
    }

    public static ResponseBody execute(String uri, Method method, Map headers) {
        URI url = URI.create(uri);
        // The target host comes from the URI's scheme, host and port, while the request keeps the
        // full URI.
        final HttpHost target = new HttpHost(url.getScheme(), url.getHost(), url.getPort());
        BasicClassicHttpRequest request = new BasicClassicHttpRequest(method, url);

        // A null map adds no headers; keys are cast to String and values passed on unchanged.
        if (headers != null) {
            Set<Map.Entry> entrySet = headers.entrySet();
            for (Map.Entry headerEntry : entrySet) {
                request.addHeader((String) headerEntry.getKey(), headerEntry.getValue());
            }
        }

        String payLoad = JsonCodec.toJson2(LicenseRequester.currentAppInfo);
        request.setEntity(new StringEntity(payLoad, ContentType.APPLICATION_JSON));

        ResponseBody result = null;
        try {
            // The same timeout also bounds the response wait; JsonResponseHandler turns the reply
            // into a ResponseBody.
            result = httpRequester.execute(target, request, LicenseRequester.socketTimeout, httpContext, new JsonResponseHandler<>());
        } catch (HttpException | IOException e) {
            LicenseRequester.logger.fine(e.getMessage());
        }
        return result;
    }
}
