/*
 * Single-event notifier that may hold events back until flush is called.
 */
package net.calriro.plugins.conf.flowboard.notifications;

public interface QueueingEventNotifier extends SingleEventNotifier {
    public void flush();
}
