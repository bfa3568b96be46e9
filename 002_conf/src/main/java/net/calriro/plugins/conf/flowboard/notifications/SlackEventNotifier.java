package net.calriro.plugins.conf.flowboard.notifications;

/**
 * Sends notifications to Slack.
 *
 * @see SlackEventNotifierImpl
 */
public interface SlackEventNotifier extends MultiEventNotifier {
}
