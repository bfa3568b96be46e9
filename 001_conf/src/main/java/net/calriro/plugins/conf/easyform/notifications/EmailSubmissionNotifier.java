package net.calriro.plugins.conf.easyform.notifications;

/**
 * A notifier dedicated to emailing the submission report to the page editors and an additional list of users
 * optionaly defined within the forms set up.
 *
 */
public interface EmailSubmissionNotifier extends MultiUserSubmissionNotifier {
}
