/*
 * Email channel of the multi-user notifier. For each message sent to a user, it renders the HTML
 * content through the event-email renderer and queues a mail item on the task manager's mail queue
 * rather than sending it inline. Whether it runs follows the email notification setting, read from
 * the configuration service on every isEnabled call.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.user.User;

import java.io.Serializable;

import net.calriro.plugins.conf.flowboard.db.ConfigurationService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailEventNotifierImpl extends MultiUserEventNotifier
        implements EmailEventNotifier {

    private static final String MAIL = "mail";

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final MultiQueueTaskManager multiQueueTaskManager;

    public EmailEventNotifierImpl(
            MultiQueueTaskManager multiQueueTaskManager,
            ConfigurationService configurationService,
            FormatSettingsManager formatSettingsManager) {
        super(configurationService, formatSettingsManager);
        this.multiQueueTaskManager = multiQueueTaskManager;
    }

    @Override
    public String getName() {
        return "email";
    }

    @Override
    public boolean isEnabled() {
        return configurationService.get().getNotifyEmail();
    }

    @Override
    protected void sendMessage(String title, String content, User user) {

        // A null user, or one without an email address, is skipped; only the missing address is
        // logged.
        if (user == null) {
            return;
        }

        String toAddress = user.getEmail();
        if (StringUtils.isEmpty(toAddress)) {
            log.warn("No email address found for user");
            return;
        }

        EventRenderer emailRenderer = new EventRenderer("event-email");
        String emailContent = emailRenderer.render(content);
        String mimeType = "text/html; charset=utf-8";
        ConfluenceMailQueueItem mail = new ConfluenceMailQueueItem(toAddress, title, emailContent, mimeType);
        // Any failure while queueing is rethrown unchecked with the cause attached, so the caller
        // sees it.
        try {
            enqueue(mail);
        } catch (Exception e) {
            throw new RuntimeException("Failed to queue mail in Flow Board email event notifier", e);
        }

    }

    private void enqueue(ConfluenceMailQueueItem mail) {

        // Chosen at runtime from the class relationship. If the mail item already is a Task, it is
        // queued as is; otherwise a serializable lambda that calls its send method is queued
        // instead.
        Task task
                = Task.class.isAssignableFrom(ConfluenceMailQueueItem.class)
                ? (Task) mail
                : (Task & Serializable) mail::send;

        multiQueueTaskManager.addTask(MAIL, task);
    }

}
