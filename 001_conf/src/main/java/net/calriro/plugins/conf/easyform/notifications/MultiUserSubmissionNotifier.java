package net.calriro.plugins.conf.easyform.notifications;

/**
 * A notifier that send the notification to multiple users (page editors and some specifc users)
 */
public interface MultiUserSubmissionNotifier extends SubmissionNotifier {
}
