// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.core.task;

/** Task queues by name (e.g. "mail"). */
public interface MultiQueueTaskManager {
    void addTask(String queueName, Task task);
}
