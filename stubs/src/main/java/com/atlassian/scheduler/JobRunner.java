// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.scheduler;

/** The code of a scheduled job; the response may be null. */
public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
