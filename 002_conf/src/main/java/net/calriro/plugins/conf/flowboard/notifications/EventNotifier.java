/*
 * Common contract for notifiers: a name for logs and an on/off switch.
 */
package net.calriro.plugins.conf.flowboard.notifications;

public interface EventNotifier {
    public String getName();
    public boolean isEnabled();
}
