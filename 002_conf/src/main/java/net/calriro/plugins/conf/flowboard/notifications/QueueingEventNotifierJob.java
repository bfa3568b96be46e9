/*
 * Runs as a single-thread long-running job whose only work is to flush the aggregated
 * notifications held by the given QueueingEventNotifier, so each run sends whatever has built up
 * since the last flush.
 */
package net.calriro.plugins.conf.flowboard.notifications;

/**
 * Job that calls the {@link QueueingEventNotifier#flush()} method to send the
 * aggregated notifications.
 */
public class QueueingEventNotifierJob extends AbstractLongRunningJob.SingleThreadLongRunningJob {
    private final QueueingEventNotifier queueingEventNotifier;

    public QueueingEventNotifierJob(QueueingEventNotifier queueingEventNotifier) {
        this.queueingEventNotifier = queueingEventNotifier;
    }

    @Override
    public String getLogDescription() {
        return "Flow Board aggregated notifications";
    }

    @Override
    public String doWork() {
        // The returned text is the same whether or not anything was sent.
        queueingEventNotifier.flush();
        return "Flushed aggregated notifications (if any)";
    }

}
