package net.calriro.plugins.conf.flowboard;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.bean;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.sal.api.message.I18nResolver;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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

/**
 * Where the tests begin behind the licence check: a licence answer of licensed, and the
 * configuration a licensed install's ConfigurationService answers, handed to notifiers built from
 * the plug-in's beans.
 */
public final class Licensed {
    public static final LicenseService LICENSE = new LicenseService() {
        @Override
        public boolean isLicensed() {
            return true;
        }

        @Override
        public String renderLicenseInfo() {
            return "";
        }
    };

    private Licensed() {
    }

    /** The configuration an admin's form of these fields ("notify-email=true", ...) saves. */
    public static ConfigurationService configuration(String... fields) {
        Map<String, String[]> parameters = new HashMap<>();
        for (String field : fields) {
            String[] pair = field.split("=", 2);
            parameters.put(pair[0], new String[]{pair[1]});
        }
        Configuration configuration = Configuration.fromParameters(parameters);
        return new ConfigurationService() {
            @Override
            public Configuration get() {
                return configuration;
            }

            @Override
            public void update(Configuration ignored) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** The workbox, email and Slack notifiers behind a queueing notifier, as the plug-in joins them. */
    public static QueueingEventNotifier queueing(ConfigurationService configuration) {
        FormatSettingsManager formats = bean(FLOW_BOARD, FormatSettingsManager.class);
        return new QueueingEventNotifierImpl(configuration,
                new WorkboxEventNotifierImpl(bean(FLOW_BOARD, I18nResolver.class), bean(FLOW_BOARD, UsersService.class),
                        bean(FLOW_BOARD, LocalNotificationService.class), bean(FLOW_BOARD, FlowBoardPluginService.class),
                        configuration, formats),
                new EmailEventNotifierImpl(bean(FLOW_BOARD, MultiQueueTaskManager.class), configuration, formats),
                new SlackEventNotifierImpl(configuration, bean(FLOW_BOARD, LocaleManager.class)));
    }

    public static EventNotificationService events(ConfigurationService configuration, QueueingEventNotifier queueing) {
        return new EventNotificationServiceImpl(bean(FLOW_BOARD, I18nResolver.class), bean(FLOW_BOARD, ContentEntityManager.class),
                bean(FLOW_BOARD, UsersService.class), configuration, queueing, new WebhookEventNotifierImpl(configuration));
    }

    /** An HTTP listener on this machine that keeps the bodies POSTed to it. */
    public static final class Listener {
        public final List<String> bodies = new CopyOnWriteArrayList<>();
        public final String url;

        public Listener() throws IOException {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
            url = "http://localhost:" + server.getAddress().getPort() + "/";
        }
    }

    /** Waits up to ten seconds for the background notifications. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
