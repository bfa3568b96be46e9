/*
 * One channel for delivering a submission notification from a prepared context.
 */
package net.calriro.plugins.conf.easyform.notifications;

public interface SubmissionNotifier {

    String getName();

    void send(SubmissionContext context);
}
