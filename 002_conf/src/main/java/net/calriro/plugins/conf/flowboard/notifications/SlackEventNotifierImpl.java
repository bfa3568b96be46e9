/*
 * Sends a whole batch of queued events to Slack as one message, posted to the webhook URL held in
 * the configuration. The notifier counts as enabled only while that URL is non-empty. Each send
 * reads the configuration again, drops card events whose type is switched off, and posts nothing
 * if no event is left. The message text uses the site default locale, not each user's locale.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.confluence.languages.LocaleManager;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.events.CardEvent;
import net.calriro.plugins.conf.slack.SlackClient;

import org.apache.commons.lang3.StringUtils;

/**
 * Notifies a Slack channel through the configured webhook URL.
 */
public class SlackEventNotifierImpl extends AbstractMultiEventNotifier implements SlackEventNotifier {
    private final ConfigurationService configurationService;
    private final LocaleManager localeManager;

    public SlackEventNotifierImpl(final ConfigurationService configurationService,
                                  final LocaleManager localeManager) {
        this.configurationService = configurationService;
        this.localeManager = localeManager;
    }

    @Override
    public String getName() {
        return "slack";
    }

    @Override
    public boolean isEnabled() {
        // The current configuration is read on each call, and a null URL counts as off just as an
        // empty one does.
        return !StringUtils.isEmpty(configurationService.get().getNotifySlackUrl());
    }

    @Override
    public void send(List<EventContext> queue) {
        final Configuration configuration = configurationService.get();
        final String webhookUrl = configuration.getNotifySlackUrl();
        // Card events of a type switched off in the configuration are left out, as for the webhook.
        final List<EventContext> enabled = queue.stream().filter(context -> !(context.getEvent() instanceof CardEvent)
                || ((CardEvent) context.getEvent()).isEnabled(configuration)).collect(Collectors.toList());
        // This return avoids building a client and posting an empty message when the queue was
        // empty or every event in it was filtered out.
        if (enabled.isEmpty()) {
            return;
        }

        final SlackClient slackClient = new SlackClient(webhookUrl);
        final Locale locale = localeManager.getSiteDefaultLocale();
        slackClient.sendNotification(toMessage(locale, enabled));
    }
}
