/*
 * Gathers the email addresses to notify about one form submission and queues one HTML mail per
 * address on the "mail" queue of the task manager. send first builds a deduplicated address set.
 * It draws on the form's own user, group and address lists, read only when the configuration
 * allows form-level notification settings. It also draws on the globally configured editor, user
 * and address lists, each with its own flag. If respondent notification is on, the submitter's
 * address is taken out of that set and mailed once with the respondent variant of the message.
 * Every remaining address is trimmed, and blanks are skipped before queueing.
 */
package net.calriro.plugins.conf.easyform.notifications.impl;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.notifications.AbstractMultiUserSubmissionNotifier;
import net.calriro.plugins.conf.easyform.notifications.EmailSubmissionNotifier;
import net.calriro.plugins.conf.easyform.notifications.SubmissionContext;
import net.calriro.plugins.conf.easyform.notifications.SubmissionMessage;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSubmissionNotifierImpl extends AbstractMultiUserSubmissionNotifier implements EmailSubmissionNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailSubmissionNotifierImpl.class);

    private static final String LOG_PREFIX = "Easy Forms: ";

    private static final String MAIL_TASK_KEY = "mail";

    /**
     * Used to split user names, group names and addresses. Only getSpecificEmails trims the
     * pieces. In the user and group lists, "alice, bob" passes " bob", leading space included, to
     * the lookup.
     */
    public static final String LIST_PARAMETER_VALUE_SEPARATOR = ",";

    private final MultiQueueTaskManager multiQueueTaskManager;

    private final GroupManager groupManager;

    public EmailSubmissionNotifierImpl(UsersService usersService, PageManager pageManager, PermissionsService permissionsService,
                                       NotificationManager notificationManager, MultiQueueTaskManager multiQueueTaskManager,
                                       GroupManager groupManager) {
        super(usersService, pageManager, permissionsService, notificationManager);
        this.multiQueueTaskManager = multiQueueTaskManager;
        this.groupManager = groupManager;
    }

    @Override
    public void send(SubmissionContext context) {
        boolean isForAnonymous = context.getForm().isAnonymous();
        // The returned HashSet is mutable, so the respondent's address can be removed below. An
        // address reached through several sources, for example as an editor and in the global
        // list, appears only once.
        Set<String> emailsForNotifications = getEmailsForNotifications(context);
        LOGGER.debug(LOG_PREFIX + "Found " + emailsForNotifications.size() + " emails that need to be notified");

        // The removal uses an exact string match. An address in the set that differs from the
        // trimmed respondent address, for example by case, stays in the set.
        if (context.getConfiguration().isNotifyEmailRespondent()) {
            String respondentEmail = getRespondentEmail(context);
            if (StringUtils.isNotBlank(respondentEmail)) {
                emailsForNotifications.remove(respondentEmail);
                LOGGER.debug(LOG_PREFIX + "Removed respondent email from main list, will notify separately");

                // Passing true for isRespondent asks the context for the respondent variant of the
                // message rather than the standard one.
                enqueueEmail(context, respondentEmail, isForAnonymous, true);
            }
        }

        emailsForNotifications.stream()
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .forEach(email -> enqueueEmail(context, email, isForAnonymous, false));
    }

    @Override
    public String getName() {
        return "email";
    }

    @Override
    protected boolean getNotifyEditors(Configuration configuration) {
        return configuration.getNotifyEmailEditors();
    }

    @Override
    protected boolean getNotifyUsers(Configuration configuration) {
        return configuration.getNotifyEmailUsers();
    }

    @Override
    protected String getNotifyUsersList(Configuration configuration) {
        return configuration.getNotifyEmailUsersList();
    }

    @Override
    protected void sendToUser(User user, SubmissionContext context) {
        // we don't use this since we don't support individual privatized messages in email
    }

    /**
     * Returns "" rather than null when there is no submitter or no underlying user, so the
     * isNotBlank check in send skips respondent mail.
     */
    private String getRespondentEmail(SubmissionContext context) {
        ArtemisUser artemisUser = context.getSubmitter();
        User user = artemisUser != null ? artemisUser.getUser() : null;
        if (user == null) {
            return "";
        }
        return StringUtils.trimToEmpty(user.getEmail());
    }

    /**
     * The form-level block and each global source are checked independently, so any mix of them
     * can contribute. Because the result is a set, the order of the blocks does not affect the
     * outcome.
     */
    private Set<String> getEmailsForNotifications(SubmissionContext context) {
        Set<String> emails = new HashSet<>();

        Form form = context.getForm();
        Configuration configuration = context.getConfiguration();

        if (configuration.isAllowFormNotificationConfiguration()) {
            LOGGER.debug(LOG_PREFIX + "'Allow notifications from form configuration' is enabled");
            // users
            Set<String> usersEmails = getUsersEmails(form.getNotifyUsers());
            LOGGER.debug(LOG_PREFIX + "Adding " + usersEmails.size() + " users emails to list");
            emails.addAll(usersEmails);

            // groups
            Set<String> usersEmailsFromGroups = getUsersEmailsFromFormGroups(form.getNotifyGroups());
            LOGGER.debug(LOG_PREFIX + "Adding " + usersEmailsFromGroups.size() + " users emails from groups to list");
            emails.addAll(usersEmailsFromGroups);

            // specific emails
            Set<String> specificEmails = getSpecificEmails(form.getNotifyEmails());
            LOGGER.debug(LOG_PREFIX + "Adding " + specificEmails.size() + " specific emails to list");
            emails.addAll(specificEmails);
        }

        // editors
        if (configuration.getNotifyEmailEditors()) {
            Set<String> editorsEmails = getEditorsEmails(context);
            emails.addAll(editorsEmails);
        }

        // global list of users
        if (configuration.getNotifyEmailUsers()) {
            Set<String> globalUserEmails = getUsersEmails(configuration.getNotifyEmailUsersList());
            emails.addAll(globalUserEmails);
        }

        // global list of emails
        if (configuration.isNotifySpecificEmails()) {
            Set<String> globalSpecificEmails = getSpecificEmails(configuration.getNotifySpecificEmailsList());
            emails.addAll(globalSpecificEmails);
        }

        return emails;
    }

    /**
     * Returns "" for a null user, and returns whatever the user holds, possibly null or empty,
     * otherwise. Both cases are only logged here and are dropped later by the filter in send.
     */
    private String getUserEmail(User user) {
        String email = "";
        if ((user != null)) {
            email = user.getEmail();
            if ((email == null) || (email.length() == 0)) {
                LOGGER.warn(LOG_PREFIX + "No email address found for user");
            }
        } else {
            LOGGER.warn(LOG_PREFIX + "No email address for anonymous user");
        }
        return email;
    }

    /**
     * If building or queueing the item throws, the error is logged and rethrown unchecked. That
     * ends the forEach in send, so the addresses after it are not queued.
     */
    private void enqueueEmail(SubmissionContext context, String toAddress, boolean isForAnonymous, boolean isRespondent) {
        SubmissionMessage submissionMessage = context.getSubmissionMessage(isForAnonymous, isRespondent);

        String title = submissionMessage.getTitle();
        String content = submissionMessage.getContent();
        String mimeType = "text/html; charset=utf-8";
        final ConfluenceMailQueueItem mailQueueItem = new ConfluenceMailQueueItem(toAddress, title, content, mimeType);
        try {
            LOGGER.debug(LOG_PREFIX + "Enqueing email for notification");
            enqueue(mailQueueItem);
        } catch (Exception e) {  // NOSONAR
            LOGGER.error(LOG_PREFIX + "Error enqueueing email for notification", e);
            throw new RuntimeException("Failed to queue mail in Easy Forms email event notifier", e);
        }
    }

    private void enqueue(ConfluenceMailQueueItem mailQueueItem) {
        // If ConfluenceMailQueueItem is itself a Task, the item is queued as is. Otherwise a
        // lambda calling its send method is queued. The intersection cast makes that lambda
        // implement both Task and Serializable.
        Task task = Task.class.isAssignableFrom(ConfluenceMailQueueItem.class) ?
                mailQueueItem :
                (Task & Serializable) mailQueueItem::send;
        LOGGER.debug(LOG_PREFIX + "Adding mail task to mail queue");
        multiQueueTaskManager.addTask(MAIL_TASK_KEY, task);
    }

    private Set<String> getEditorsEmails(SubmissionContext context) {
        // getEditors yields one collection, so Stream.of gives a one-element stream.
        // Lists.newArrayList copies that collection and flatMap turns it into a stream of editors.
        return Stream.of(getEditors(context.getContentEntityObject()))
                .map(Lists::newArrayList)
                .flatMap(Collection::stream)
                .map(this::getUserEmail)
                .collect(Collectors.toSet());
    }

    /**
     * Each comma-separated entry is looked up as a name or a key, and entries with no matching
     * user are dropped. Example: "alice,ghost" gives alice's address only, provided "ghost" is
     * unknown.
     */
    private Set<String> getUsersEmails(String users) {
        if (StringUtils.isEmpty(users)) {
            return new HashSet<>();
        }

        return Stream.of(users.split(LIST_PARAMETER_VALUE_SEPARATOR))
                .map(usersService::getUserByNameOrKey)
                .filter(Objects::nonNull)
                .map(this::getUserEmail)
                .collect(Collectors.toSet());
    }

    /**
     * Group names are comma-separated. A group whose lookup or member lookup throws is logged and
     * skipped. Members are resolved by name, and unknown members are dropped.
     */
    private Set<String> getUsersEmailsFromFormGroups(String groups) {
        if (StringUtils.isEmpty(groups)) {
            return new HashSet<>();
        }

        // A group's member pager is copied into a list and flattened. Members are resolved with
        // getUserByName only, unlike getUsersEmails, which also accepts keys.
        return Stream.of(groups.split(LIST_PARAMETER_VALUE_SEPARATOR))
                .map(this::getGroup)
                .filter(Objects::nonNull)
                .map(this::getGroupMembersNames)
                .filter(Objects::nonNull)
                .map(Lists::newArrayList)
                .flatMap(Collection::stream)
                .map(usersService::getUserByName)
                .filter(Objects::nonNull)
                .map(this::getUserEmail)
                .collect(Collectors.toSet());
    }

    private Set<String> getSpecificEmails(String emails) {
        if (StringUtils.isEmpty(emails)) {
            return new HashSet<>();
        }

        return Stream.of(emails.split(LIST_PARAMETER_VALUE_SEPARATOR))
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Returns null when the member lookup throws EntityException, and the caller's nonNull filter
     * skips that group.
     */
    private Pager<String> getGroupMembersNames(Group group) {
        Pager<String> names = null;

        try {
            names = groupManager.getMemberNames(group);
        } catch (EntityException e) {
            LOGGER.warn(LOG_PREFIX + "Group is absent");
        }

        return names;
    }

    /**
     * Returns null when the lookup throws EntityException. The caller filters nulls, so an unknown
     * group name is skipped instead of failing the whole list.
     */
    private Group getGroup(String groupName) {
        Group group = null;

        try {
            group = groupManager.getGroup(groupName);
        } catch (EntityException e) {
            LOGGER.warn(LOG_PREFIX + "Group not found");
        }

        return group;
    }

}
