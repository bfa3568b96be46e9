/*
 * Delivers board event notifications to individual users as Confluence work box entries by
 * implementing the per-recipient sendMessage of its base class. The enabled flag is read from the
 * configuration on each call. Each entry has a header localized for the recipient, the given title
 * and content, the plugin key as its application, and a grouping id shared by all entries from
 * this plugin. Delivery waits for the notification service to finish and rethrows any failure
 * unchecked.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.FlowBoardPluginService;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;

/**
 * Notifies users of an update to a board through the built-in Work Box.
 * 
 * @see MultiUserEventNotifier
 */
public class WorkboxEventNotifierImpl extends MultiUserEventNotifier implements WorkboxEventNotifier {
    private final I18nResolver i18nResolver;
    private final UsersService usersService;
    private final LocalNotificationService localNotificationService;
    private final FlowBoardPluginService flowBoardPluginService;

    public WorkboxEventNotifierImpl(final I18nResolver i18nResolver,
                                    final UsersService usersService,
                                    final LocalNotificationService localNotificationService,
                                    final FlowBoardPluginService flowBoardPluginService,
                                    final ConfigurationService configurationService,
                                    final FormatSettingsManager formatSettingsManager) {
        // The configuration service goes to the base class, which exposes it as the
        // configurationService field that isEnabled reads.
        super(configurationService, formatSettingsManager);
        this.i18nResolver = i18nResolver;
        this.usersService = usersService;
        this.localNotificationService = localNotificationService;
        this.flowBoardPluginService = flowBoardPluginService;
    }

    @Override
    public String getName() {
        return "workbox";
    }

    @Override
    public boolean isEnabled() {
        return configurationService.get().getNotifyWorkbox();
    }

    @Override
    public void sendMessage(String title, String content, final User recipient) {
        // Recipients that are null or have no user name are skipped silently, since the
        // notification is created under that name.
        if (recipient == null) {
            return;
        }
        final String name = recipient.getName();
        if (StringUtils.isEmpty(name)) {
            return;
        }

        // Only the header text is localized, in the recipient's own locale; the title and content
        // are passed through as given.
        final Locale locale = usersService.getUserLocale(recipient);

        try {
            // Calling get() on the returned future blocks until the entry is created or updated;
            // every entry gets the same grouping id, the plugin key followed by ":event".
            localNotificationService.createOrUpdate(name,
                    new NotificationBuilder()
                            .application(flowBoardPluginService.getPluginKey())
                            .title(i18nResolver.getText(locale, "fb.events.workbox.title")) // header text
                            .itemTitle(title) // link text
                            .description(content)
                            .groupingId(flowBoardPluginService.getPluginKey() + ":event")
                            .createNotification()
            ).get();
        } catch (Exception e) {
            // Any failure while building, storing or waiting is wrapped in a RuntimeException with
            // the original as its cause, so callers see it instead of losing the entry quietly.
            throw new RuntimeException(e);
        }
    }

}
