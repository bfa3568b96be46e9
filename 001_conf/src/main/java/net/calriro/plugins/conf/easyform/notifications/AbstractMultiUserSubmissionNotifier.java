/*
 * Base notifier that sends one submission notification to a set of users. send asks the subclass
 * whether to include page editors and a configured user list, resolves both into users, removes
 * duplicates and calls the subclass's sendToUser once per user. Editors are the page's watchers
 * who also hold edit permission. A failure for one recipient is logged and does not stop the
 * others.
 */
package net.calriro.plugins.conf.easyform.notifications;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.user.User;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMultiUserSubmissionNotifier implements MultiUserSubmissionNotifier {

    /**
     * Created per instance from getClass, so log lines carry the name of the concrete subclass.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    protected final UsersService usersService;
    protected final PageManager pageManager;
    protected final PermissionsService permissionsService;
    protected final NotificationManager notificationManager;

    public AbstractMultiUserSubmissionNotifier(UsersService usersService,
                                               PageManager pageManager,
                                               PermissionsService permissionsService,
                                               NotificationManager notificationManager) {
        this.usersService = usersService;
        this.pageManager = pageManager;
        this.permissionsService = permissionsService;
        this.notificationManager = notificationManager;
    }

    @Override
    public void send(SubmissionContext context) {
        ContentEntityObject contentEntityObject = context.getContentEntityObject();
        Configuration configuration = context.getConfiguration();
        // Editors are added before listed users, and the LinkedHashSet below keeps that order
        // while dropping repeats by User equality.
        List<User> usersToSend = new ArrayList<>();
        if (getNotifyEditors(configuration)) {
            usersToSend.addAll(Lists.newArrayList(getEditors(contentEntityObject)));
        }
        if (getNotifyUsers(configuration)) {
            usersToSend.addAll(Lists.newArrayList(getUsers(getNotifyUsersList(configuration))));
        }
        // A user who is both an editor and listed is notified once.
        sendNotificationToUsers(new LinkedHashSet<>(usersToSend), context);
    }

    /**
     * Subclasses read their own flags and user list from the configuration; sendToUser does the
     * actual delivery for one recipient.
     */
    protected abstract boolean getNotifyEditors(Configuration configuration);

    protected abstract boolean getNotifyUsers(Configuration configuration);

    protected abstract String getNotifyUsersList(Configuration configuration);

    protected abstract void sendToUser(User user, SubmissionContext context);

    /**
     * Without content there are no watchers to check, so an empty list is returned. Otherwise each
     * watcher of the content is kept only if the permissions service grants it edit permission.
     */
    protected Iterable<User> getEditors(ContentEntityObject contentEntityObject) {
        if (contentEntityObject == null) {
            return Lists.newArrayList();
        }
        return StreamSupport.stream(getWatchersForPage(contentEntityObject).spliterator(), false)
            .filter(user -> userHasPageEditPerm(user, contentEntityObject))
            .collect(Collectors.toList());
    }

    /**
     * Splits the comma-separated names without trimming and drops empty entries, so "a,,b" gives a
     * and b, while "a, b" looks up " b". Each remaining name is resolved through the users service
     * in list order.
     */
    protected Iterable<User> getUsers(String userNameList) {
        if (userNameList == null) {
            return Lists.newArrayList();
        }
        Iterable<String> userNames = Lists.newArrayList(userNameList.split(",")).stream()
            .filter(userName -> userName != null && userName.length() > 0)
            .collect(Collectors.toList());

        return StreamSupport.stream(userNames.spliterator(), false)
            .map(usersService::getUserByName).collect(Collectors.toList());
    }

    void sendNotificationToUsers(Iterable<User> users, SubmissionContext context) {
        for (User user : users) {
            sendNotificationToUser(user, context);
        }
    }

    /**
     * Any exception from one delivery is caught and logged with the notifier name, so the loop in
     * sendNotificationToUsers goes on to the next user.
     */
    private void sendNotificationToUser(User user, SubmissionContext context) {
        try {
            sendToUser(user, context);
        } catch (Exception e) {
            LOGGER.error("Failed to send {} notification", getName(), e);
        }
    }

    private Iterable<User> getWatchersForPage(ContentEntityObject contentEntityObject) {
        return toUsers(notificationManager.getNotificationsByContent(contentEntityObject));
    }

    /**
     * Watchers are the receivers of the content's notification subscriptions.
     */
    private Iterable<User> toUsers(List<Notification> notifications) {
        return
                notifications.stream().map(notification -> notification.getReceiver())
                        .collect(Collectors.toList());
    }

    private boolean userHasPageEditPerm(User user, ContentEntityObject contentEntityObject) {
        return permissionsService.userHasPageEditPerm(user, contentEntityObject);
    }

}
