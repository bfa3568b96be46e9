package net.calriro.plugins.conf.flowboard.notifications;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.events.CardEvent;
import net.calriro.plugins.conf.flowboard.events.Event;
import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Webhooks;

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

    private static final Locale LOCALE = Locale.ENGLISH;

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
            Webhooks.post(url, Json.stringify(json));
        } catch (Exception e) {  // NOSONAR
            // a failing webhook must not affect the other notifiers
            LOGGER.error("Failed to send webhook notification", e);
        }
    }
}
