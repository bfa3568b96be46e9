// Stand-in for the host program: the task queues. A task is run as soon as it is added (a mail
// item then writes itself to the outbox folder); a failure is logged, as a queue would.
package stubs;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostMailQueue implements MultiQueueTaskManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostMailQueue.class);

    @Override
    public void addTask(String queueName, Task task) {
        try {
            task.execute();
            LOGGER.info("Ran a task of queue {}", queueName);
        } catch (Exception e) {
            LOGGER.error("Task of queue {} failed", queueName, e);
        }
    }
}
