/*
 * Notifier that receives a whole list of event contexts in one call.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import java.util.List;

public interface MultiEventNotifier extends EventNotifier {
    void send(List<EventContext> queue);
}
