package net.calriro.plugins.conf.flowboard.notifications;

/**
 * Adds notifications for users to the built-in Confluence work box.
 *
 * @see WorkboxEventNotifierImpl
 */
public interface WorkboxEventNotifier extends MultiEventNotifier {
}
