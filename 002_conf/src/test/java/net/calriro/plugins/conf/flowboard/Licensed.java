package net.calriro.plugins.conf.flowboard;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.bean;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.HashMap;
import java.util.Map;

import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.notifications.EmailEventNotifierImpl;
import net.calriro.plugins.conf.flowboard.notifications.EventNotificationService;
import net.calriro.plugins.conf.flowboard.notifications.EventNotificationServiceImpl;
import net.calriro.plugins.conf.flowboard.notifications.QueueingEventNotifier;
import net.calriro.plugins.conf.flowboard.notifications.QueueingEventNotifierImpl;
import net.calriro.plugins.conf.flowboard.notifications.SlackEventNotifierImpl;
import net.calriro.plugins.conf.flowboard.notifications.WebhookEventNotifierImpl;
import net.calriro.plugins.conf.flowboard.notifications.WorkboxEventNotifierImpl;
import net.calriro.plugins.conf.users.UsersService;

/** Where tests begin behind the licence check: a licensed answer, and notifiers handed a licensed install's configuration. */
public final class Licensed implements LicenseService {
    /**
     * One shared instance; the class keeps no state, so every test can pass this same object
     * wherever a LicenseService is required.
     */
    public static final LicenseService LICENSE = new Licensed();

    @Override
    public boolean isLicensed() {
        // Always true, so any code gated on this check takes its licensed path.
        return true;
    }

    @Override
    public String renderLicenseInfo() {
        // Empty info text, since these tests never show licence details.
        return "";
    }

    /** The configuration an admin's form of these fields ("notify-email=true", ...) saves. */
    public static ConfigurationService configuration(String... fields) {
        // Each value is wrapped in a one-element String[], the map shape that
        // Configuration.fromParameters is given.
        Map<String, String[]> form = new HashMap<>();
        for (String field : fields) {
            form.put(field.split("=", 2)[0], new String[]{field.split("=", 2)[1]});
        }
        // Parsed once here; get below returns this same object on every call.
        Configuration configuration = Configuration.fromParameters(form);
        return new ConfigurationService() {
            @Override
            public Configuration get() {
                return configuration;
            }

            // update discards its argument, so nothing a test saves ever changes what get returns.
            @Override
            public void update(Configuration ignored) {
            }
        };
    }

    /** The workbox, email and Slack notifiers behind a queueing notifier, as the plug-in joins them. */
    public static QueueingEventNotifier queueing(ConfigurationService configuration) {
        // A single FormatSettingsManager is shared by the workbox and email notifiers.
        FormatSettingsManager formats = bean(FLOW_BOARD, FormatSettingsManager.class);
        // The same ConfigurationService goes to the queue and to each of the three channel
        // notifiers. Their order as arguments (workbox, email, Slack) has to match the
        // QueueingEventNotifierImpl constructor.
        return new QueueingEventNotifierImpl(configuration,
                new WorkboxEventNotifierImpl(bean(FLOW_BOARD, I18nResolver.class), bean(FLOW_BOARD, UsersService.class),
                        bean(FLOW_BOARD, LocalNotificationService.class), bean(FLOW_BOARD, FlowBoardPluginService.class), configuration, formats),
                new EmailEventNotifierImpl(bean(FLOW_BOARD, MultiQueueTaskManager.class), configuration, formats),
                new SlackEventNotifierImpl(configuration, bean(FLOW_BOARD, LocaleManager.class)));
    }

    /**
     * The webhook notifier is passed straight to the event service rather than placed behind the
     * queueing notifier.
     */
    public static EventNotificationService events(ConfigurationService configuration, QueueingEventNotifier queueing) {
        return new EventNotificationServiceImpl(bean(FLOW_BOARD, I18nResolver.class), bean(FLOW_BOARD, ContentEntityManager.class),
                bean(FLOW_BOARD, UsersService.class), configuration, queueing, new WebhookEventNotifierImpl(configuration));
    }
}
