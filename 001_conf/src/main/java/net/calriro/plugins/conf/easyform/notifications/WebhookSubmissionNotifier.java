package net.calriro.plugins.conf.easyform.notifications;

/**
 * A notifier that will call an additional webhook URL if defined
 *
 */
public interface WebhookSubmissionNotifier extends SubmissionNotifier {
}
