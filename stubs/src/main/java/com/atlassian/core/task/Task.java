// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.core.task;

/** A unit of queued work. */
public interface Task {
    void execute() throws Exception;
}
