/*
 * Turns a batch of event contexts into one message per recipient. Each event names its recipients
 * under the current configuration, and the contexts are grouped by recipient in arrival order.
 * Each group is then rendered in that recipient's locale and passed to the subclass's sendMessage.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.user.User;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;

import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MultiUserEventNotifier extends AbstractMultiEventNotifier implements MultiEventNotifier  {
    protected final ConfigurationService configurationService;
    protected final FormatSettingsManager formatSettingsManager;
    private final Logger log = LoggerFactory.getLogger(getClass());

    MultiUserEventNotifier(ConfigurationService configurationService, FormatSettingsManager formatSettingsManager) {
        this.configurationService = configurationService;
        this.formatSettingsManager = formatSettingsManager;
    }

    @Override
    public void send(List<EventContext> queue) {
        Configuration configuration = configurationService.get();

        // LinkedListMultimap keeps insertion order, so each recipient's events stay in queue
        // order. Keys match by ArtemisUser equality, so a user named by several events gets all of
        // them in one message.
        ListMultimap<ArtemisUser, EventContext> userEvents = LinkedListMultimap.create();
        queue.forEach(eventContext -> {
            Iterable<ArtemisUser> users = eventContext.getEvent().notifyUsers(configuration);
            users.forEach(user -> userEvents.put(user, eventContext));
        });

        userEvents.asMap().forEach((recipient, contexts) -> {
            // The title comes from the first event only. For example, a card update followed by a
            // comment gives the update's title.
            EventContext firstContext = Iterables.get(contexts, 0);
            String title = firstContext.getMessage(recipient.getLocale()).getTitle();

            // The cast holds because the asMap values of a ListMultimap are lists.
            List<EventContext> list = (List<EventContext>) contexts;
            try {
                sendMessage(title, toMessage(recipient.getLocale(), list), recipient.getUser());
            } catch (Exception e) {
                // A failure for one recipient is logged, and the loop moves on to the next
                // recipient.
                log.error("Failed to send " + getName() + " notification", e);
            }
        });
    }

    protected abstract void sendMessage(String title, String message, User user);

}
