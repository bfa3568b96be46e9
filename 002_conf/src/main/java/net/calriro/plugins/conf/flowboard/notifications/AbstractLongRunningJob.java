/*
 * Runs a scheduled job's work on an executor chosen by a subclass and turns the outcome into a
 * scheduler response. runJob checks for cancellation, asks for an executor, submits doWork, blocks
 * for its string result and then hands the executor back to finalizeExecutorService. Subclasses
 * supply the executor, the work and a description used in logs and responses. The nested
 * single-thread variant creates a fresh executor per run and shuts it down afterwards.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLongRunningJob implements JobRunner {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nullable JobRunnerRequest jobRunnerRequest) {
        final String description = getLogDescription();
        // Cancellation is checked only once, before any executor is made, so a request that
        // arrives later does not stop doWork.
        if (jobRunnerRequest != null && jobRunnerRequest.isCancellationRequested()) {
            log.info("Aborting {} due to cancellation request", description);
            return JobRunnerResponse.aborted(description + " aborted due to cancellation request");
        }
        final ExecutorService executorService = initializeExecutorService();
        try {
            log.info("Processing {}", description);
            Future<String> future = executorService.submit(this::doWork);
            // get blocks the calling thread until doWork finishes, and its returned string becomes
            // the success message. An exception thrown inside doWork arrives here wrapped in
            // ExecutionException.
            return JobRunnerResponse.success(future.get());
        } catch (InterruptedException | ExecutionException e) {
            log.error("Failed to process {}", description, e);
            return JobRunnerResponse.failed(e);
        } finally {
            try {
                // Runs on success and failure alike; a throw here is only logged, so it cannot
                // replace the response already chosen.
                finalizeExecutorService(executorService);
            } catch (Throwable t) {
                log.warn("Failed to finalize executor service for long running job", t);
            }
        }
    }

    @NotNull
    public abstract ExecutorService initializeExecutorService();

    /**
     * The default leaves the executor running; a subclass that creates one per run should shut it
     * down here.
     */
    public void finalizeExecutorService(@NotNull ExecutorService service) {
        // By default do nothing
    }

    public abstract String getLogDescription();

    public abstract String doWork();

    public static abstract class SingleThreadLongRunningJob extends AbstractLongRunningJob {
        @Override
        public ExecutorService initializeExecutorService() {
            return Executors.newSingleThreadExecutor();
        }

        @Override
        public void finalizeExecutorService(ExecutorService service) {
            service.shutdown();
        }
    }

}
