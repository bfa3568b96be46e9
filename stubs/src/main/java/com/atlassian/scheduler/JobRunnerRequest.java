// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.scheduler;

/** One run of a job. */
public interface JobRunnerRequest {
    boolean isCancellationRequested();
}
