package net.calriro.plugins.conf.flowboard.notifications;

/**
 * Sends notifications using a generic webhook.
 */
public interface WebhookEventNotifier extends SingleEventNotifier {
}
