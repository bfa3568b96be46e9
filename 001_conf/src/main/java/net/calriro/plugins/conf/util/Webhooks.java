/*
 * Posts a JSON string over HTTP through one shared OkHttp client and returns the reply body as
 * text; the Flow Board webhook notifier and the Slack client build the JSON and pick the URL.
 */
package net.calriro.plugins.conf.util;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts JSON to a webhook URL, for the Easy Forms and Flow Board webhook notifiers.
 */
public final class Webhooks {

    private static final Logger LOGGER = LoggerFactory.getLogger(Webhooks.class);

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();

    private Webhooks() { }

    public static String post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // A request that cannot be completed throws IOException here, which each shown caller
        // catches.
        Response response = client.newCall(request).execute();

        int responseCode = response.code();
        // A status outside 200 to 299 is only logged, not thrown, so a 404 reply still hands its
        // body back to the caller.
        if (responseCode > 299 || responseCode < 200) {
            LOGGER.error("Response code from webhook notification request was not a success code.  The response code was: " + responseCode) ;
        }
        return response.body().string();
    }
}
