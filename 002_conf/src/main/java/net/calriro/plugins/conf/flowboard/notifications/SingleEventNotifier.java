package net.calriro.plugins.conf.flowboard.notifications;

/**
 * An event notifier that sends each event on its own.
 */
public interface SingleEventNotifier extends EventNotifier {
    /**
     * Receives one event per call, not a queued list.
     */
    void send(EventContext context);
}
