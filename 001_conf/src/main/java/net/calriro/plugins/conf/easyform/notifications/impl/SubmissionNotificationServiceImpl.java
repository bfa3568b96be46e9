/*
 * Moves all notification work for a form submission onto a small background thread pool, so the
 * submitting request does not wait for it. The worker looks up the form's page, falling back to a
 * blog post. It builds one SubmissionContext around the current global configuration and passes
 * that context to the workbox, email and webhook notifiers in turn. Each notifier is guarded
 * separately, so a failure in one still lets the later ones run. Neither a rejected task nor a
 * notifier failure reaches the caller; both are only logged.
 */
package net.calriro.plugins.conf.easyform.notifications.impl;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.notifications.EmailSubmissionNotifier;
import net.calriro.plugins.conf.easyform.notifications.SubmissionContext;
import net.calriro.plugins.conf.easyform.notifications.SubmissionNotificationService;
import net.calriro.plugins.conf.easyform.notifications.WebhookSubmissionNotifier;
import net.calriro.plugins.conf.easyform.notifications.WorkboxSubmissionNotifier;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmissionNotificationServiceImpl implements SubmissionNotificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubmissionNotificationServiceImpl.class);

    private static final String LOG_PREFIX = "Easy Forms: ";

    private final PageManager pageManager;

    private final UsersService usersService;

    private final ConfigurationService configurationService;

    private final WorkboxSubmissionNotifier workboxNotifier;

    private final EmailSubmissionNotifier emailNotifier;

    private final WebhookSubmissionNotifier webhookNotifier;

    private final EasyFormsPluginService pluginService;

    private final SubmissionsService submissionsService;

    private final I18nResolver i18nResolver;

    /**
     * Created once in the constructor and shared by every submission handled by this instance.
     */
    private final ExecutorService executor;

    private static final int MAX_QUEUED_EXECUTOR_TASKS = 1000;
    private static final int EXECUTOR_CORE_THREAD_POOL_SIZE = 0;
    private static final int EXECUTOR_MAX_THREAD_POOL_SIZE = 5;
    private static final int EXECUTOR_QUEUED_TASK_KEEP_ALIVE_TIME = 60;

    public SubmissionNotificationServiceImpl(PageManager pageManager, UsersService usersService, ConfigurationService configurationService,
                                             WorkboxSubmissionNotifier workboxNotifier, EmailSubmissionNotifier emailNotifier,
                                             WebhookSubmissionNotifier webhookNotifier, EasyFormsPluginService pluginService,
                                             SubmissionsService submissionsService, I18nResolver i18nResolver) {
        this.pageManager = pageManager;
        this.usersService = usersService;
        this.configurationService = configurationService;
        this.workboxNotifier = workboxNotifier;
        this.emailNotifier = emailNotifier;
        this.webhookNotifier = webhookNotifier;
        this.pluginService = pluginService;
        this.submissionsService = submissionsService;
        this.i18nResolver = i18nResolver;

        // cache executor for concurrently processing notification tasks
        final ArrayBlockingQueue<Runnable> boundedQueue = new ArrayBlockingQueue<>(MAX_QUEUED_EXECUTOR_TASKS);
        // The core size is zero, so tasks go to the queue first and a single thread serves them
        // until 1000 are waiting. Only then are threads added, up to five. When five are busy and
        // the queue is full, AbortPolicy throws RejectedExecutionException, which the outer catch
        // in send logs.
        executor = new ThreadPoolExecutor(EXECUTOR_CORE_THREAD_POOL_SIZE, EXECUTOR_MAX_THREAD_POOL_SIZE, EXECUTOR_QUEUED_TASK_KEEP_ALIVE_TIME, TimeUnit.SECONDS, boundedQueue, new ThreadPoolExecutor.AbortPolicy());
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    @Override
    public void send(ArtemisUser submitter, Form form, Submission submission) {
        // Read on the caller's thread, because the pooled thread has its own thread-local value.
        // The user is then set on the worker so the notifiers act as the submitting user.
        final ConfluenceUser authenticatedUser = AuthenticatedUserThreadLocal.get();
        // offload all notification activities to an async executor to avoid locking up any calling threads
        try {
            executor.submit(() -> {
                AuthenticatedUserThreadLocal.set(authenticatedUser);
                // nothing reads the task's result, so a failure is logged here
                try {
                    sendNotifications(submitter, form, submission);
                } catch (RuntimeException e) {  // NOSONAR
                    LOGGER.error(LOG_PREFIX + "Failure sending notifications", e);
                }
            });
        } catch (Exception e) {  // NOSONAR
            // let's not fail the whole activity for failure of notifications, swallow the exception!
            LOGGER.error(LOG_PREFIX + "Failure sending notifications", e);
        }
    }

    /**
     * If the id matches neither a page nor a blog post, the context is built with a null content
     * object. The configuration is read once here and shared by all three notifiers.
     */
    private void sendNotifications(ArtemisUser submitter, Form form, Submission submission) {
        long pageId = form.getPageId();
        ContentEntityObject contentEntityObject = pageManager.getPage(pageId);
        if (contentEntityObject == null) {
            contentEntityObject = pageManager.getBlogPost(pageId);
        }
        Configuration configuration = configurationService.get();
        SubmissionContext context = new SubmissionContext(submitter, contentEntityObject, form, submission, configuration, usersService, pluginService, submissionsService, i18nResolver);

        try {
            // Workbox runs first and blocks until each notification is created. Email and webhook
            // therefore start only after it, and each catch keeps the next notifier running.
            workboxNotifier.send(context);
        } catch (Exception e) {  // NOSONAR
            // let's not fail the whole activity for failure in sending notifications, swallow the exception
            LOGGER.error(LOG_PREFIX + "Failure in workbox notifier", e);
        }

        try {
            emailNotifier.send(context);
        } catch (Exception e) { // NOSONAR
            // let's not fail the whole activity for failure in sending notifications, swallow the exception
            LOGGER.error(LOG_PREFIX + "Failure in email notifier", e);
        }

        try {
            webhookNotifier.send(context);
        } catch (Exception e) {  // NOSONAR
            // let's not fail the whole activity for failure in sending notifications, swallow the exception
            LOGGER.error(LOG_PREFIX + "Failure in webhook notifier", e);
        }
    }

}
