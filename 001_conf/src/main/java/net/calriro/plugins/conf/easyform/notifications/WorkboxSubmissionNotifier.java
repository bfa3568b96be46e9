package net.calriro.plugins.conf.easyform.notifications;

/**
 * A notifier dedicated to creating a notification within Confluence Workbox.
 *
 */
public interface WorkboxSubmissionNotifier extends MultiUserSubmissionNotifier {
}
