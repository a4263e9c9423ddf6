/*
 * Reads a reply's entity as UTF-8 text and binds it to ResponseBody with Gson. The status code is
 * never looked at, so success or failure is read only from the parsed body.
 */
package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.client.handler.bean.ResponseBody;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class JsonResponseHandler<T>
  implements HttpClientResponseHandler<ResponseBody>
{
  JsonResponseHandler() {}
  
  @Override
  public final ResponseBody handleResponse(ClassicHttpResponse response)
    throws IOException
  {
    InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8);
    // A new Gson is built per call; an empty body or a JSON null gives a null result.
    return new Gson().fromJson(reader, ResponseBody.class);
  }
}
