package net.calriro.plugins.conf.flowboard.notifications;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.events.CardEvent;
import net.calriro.plugins.conf.flowboard.events.Event;
import net.calriro.plugins.conf.util.Json;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts each event as JSON to the configured webhook URL: the message title and HTML, the card id
 * for card events and the time of the event. The text is in a fixed locale, as a webhook has no
 * recipient whose locale could be used.
 */
public class WebhookEventNotifierImpl implements WebhookEventNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookEventNotifierImpl.class);

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final Locale LOCALE = Locale.ENGLISH;

    private final OkHttpClient client = new OkHttpClient();

    private final ConfigurationService configurationService;

    public WebhookEventNotifierImpl(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public String getName() {
        return "webhook";
    }

    @Override
    public boolean isEnabled() {
        return !StringUtils.isEmpty(configurationService.get().getNotifyWebhookUrl());
    }

    @Override
    public void send(EventContext context) {
        Configuration configuration = configurationService.get();
        String url = configuration.getNotifyWebhookUrl();
        Event event = context.getEvent();
        // Card events of a type switched off in the configuration are not sent.
        if (StringUtils.isEmpty(url) || (event instanceof CardEvent && !((CardEvent) event).isEnabled(configuration))) {
            return;
        }

        try {
            EventMessage message = context.getMessage(LOCALE);
            ObjectNode json = Json.newObject();
            json.put("title", message.getTitle());
            json.put("html", message.getContent());
            if (event instanceof CardEvent) {
                json.put("cardId", ((CardEvent) event).getCardId());
            }
            json.put("created", event.getCreated());
            post(url, Json.stringify(json));
        } catch (Exception e) {  // NOSONAR
            // a failing webhook must not affect the other notifiers
            LOGGER.error("Failed to send webhook notification", e);
        }
    }

    /**
     * A status outside 200 to 299 is logged but not thrown.
     */
    private void post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        int responseCode = response.code();
        response.body().close();
        if (responseCode > 299 || responseCode < 200) {
            LOGGER.error("Response code from webhook notification request was not a success code.  The response code was: " + responseCode);
        }
    }
}
