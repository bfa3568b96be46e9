// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.util.longrunning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A task run once in the background; run() does the work of runInternal() and logs its time. */
public abstract class ConfluenceAbstractLongRunningTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfluenceAbstractLongRunningTask.class);

    public abstract String getName();

    protected abstract void runInternal();

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            runInternal();
        } finally {
            LOGGER.info("{} finished in {} ms", getName(), System.currentTimeMillis() - start);
        }
    }
}
