/*
 * Delivers a submission notice to one user's workbox as a notification. The three configuration
 * hooks give the multi-user base class the workbox-specific editor flag, user flag and user list.
 * sendToUser creates or updates a single notification for one named user. Its application and
 * grouping id come from the plugin key, and its title and body come from the submission message.
 * The call blocks until the notification service finishes and turns any failure into an unchecked
 * exception.
 */
package net.calriro.plugins.conf.easyform.notifications.impl;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Future;

import javax.annotation.Nullable;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.easyform.notifications.AbstractMultiUserSubmissionNotifier;
import net.calriro.plugins.conf.easyform.notifications.SubmissionContext;
import net.calriro.plugins.conf.easyform.notifications.SubmissionMessage;
import net.calriro.plugins.conf.easyform.notifications.WorkboxSubmissionNotifier;
import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkboxSubmissionNotifierImpl extends AbstractMultiUserSubmissionNotifier implements WorkboxSubmissionNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkboxSubmissionNotifierImpl.class);

    private final LocalNotificationService localNotificationService;

    private final EasyFormsPluginService pluginService;

    private final I18nResolver i18nResolver;

    public WorkboxSubmissionNotifierImpl(UsersService usersService, PageManager pageManager, PermissionsService permissionsService,
                                         NotificationManager notificationManager, LocalNotificationService localNotificationService,
                                         EasyFormsPluginService pluginService, I18nResolver i18nResolver) {
        super(usersService, pageManager, permissionsService, notificationManager);
        this.localNotificationService = localNotificationService;
        this.pluginService = pluginService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getName() {
        return "workbox";
    }

    @Override
    protected boolean getNotifyEditors(Configuration configuration) {
        return configuration.getNotifyWorkboxEditors();
    }

    @Override
    protected boolean getNotifyUsers(Configuration configuration) {
        return configuration.getNotifyWorkboxUsers();
    }

    @Override
    protected String getNotifyUsersList(Configuration configuration) {
        return configuration.getNotifyWorkboxUsersList();
    }

    @Override
    public void sendToUser(User user, SubmissionContext context) {
        // A user without a name is skipped silently, because the name is the key passed to
        // createOrUpdate.
        if (user == null) {
            return;
        }
        String name = user.getName();
        if ((name == null) || (name.length() == 0)) {
            return;
        }

        try {
            SubmissionMessage submissionMessage;
            // The user is already known to be non-null here, so the choice depends only on the
            // form's anonymous flag. Anonymous forms get the anonymous variant of the message.
            if ((user != null) && !context.getForm().isAnonymous()) {
                submissionMessage = context.getMessage();
            } else {
                submissionMessage = context.getMessageForAnonymous(i18nResolver);
            }

            // The grouping id is the plugin key plus ":submissions". For a key "k" that is
            // "k:submissions", which groups notices from every submission together.
            Future<Notification> futureNotification = localNotificationService.createOrUpdate(name, new NotificationBuilder()
                    .application(pluginService.getPluginKey())
                    .title(i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.message.from.easy.forms"))
                    .itemTitle(submissionMessage.getTitle())
                    .description(submissionMessage.getContent())
                    .groupingId(pluginService.getPluginKey() + ":submissions")
                    .createNotification());

            // listenInPoolThread adapts the plain Future, and the callback only logs the outcome, on
            // the thread that completes it. Any failure is also rethrown unchecked below.
            ListenableFuture<Notification> listenableFutureNotification = JdkFutureAdapters.listenInPoolThread(futureNotification);
            Futures.addCallback(listenableFutureNotification, new FutureCallback<Notification>() {
                @Override
                public void onSuccess(@Nullable Notification notification) {
                    LOGGER.debug("Processed workbox notification");
                }

                @Override
                public void onFailure(Throwable throwable) {
                    LOGGER.error("Failure sending workbox notification", throwable);
                }
            }, MoreExecutors.directExecutor());

            // wait for the notification to be created; the response is not used
            listenableFutureNotification.get();
        } catch (Exception e) {
            // The checked exceptions thrown by get, ExecutionException and InterruptedException,
            // leave the method wrapped in an unchecked exception.
            throw new RuntimeException(e);  // NOSONAR
        }
    }

}
