/*
 * Marker type for the email channel of multi-event notifiers; it adds no members.
 */
package net.calriro.plugins.conf.flowboard.notifications;

public interface EmailEventNotifier extends MultiEventNotifier {
}
