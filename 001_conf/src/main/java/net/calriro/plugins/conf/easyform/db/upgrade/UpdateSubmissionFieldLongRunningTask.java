package net.calriro.plugins.conf.easyform.db.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class runs the update of the SubmissionField short values as a long-running task.
 * </p>
 */
public class UpdateSubmissionFieldLongRunningTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateSubmissionFieldLongRunningTask.class);

    private static final String TASK_NAME = "Easy Forms update SubmissionField long-running task";

    private final ActiveObjects ao;

    /**
     * @param ao
     *            an {@link ActiveObjects} instance
     */
    public UpdateSubmissionFieldLongRunningTask(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public void runInternal() {

        // The whole pass runs in one transaction, so an exception partway through rolls back the
        // saves already made.
        int numRowsUpdated = ao.executeInTransaction(new TransactionCallback<Integer>() {

            public Integer doInTransaction() {
                // False means only rows whose short value differs are saved, and the returned
                // count is the number of rows changed.
                int numRowsUpdated = ActiveObjectUpgradeTask001.upgradeShortValueColumn(ao, false);
                return numRowsUpdated;
            }
        });

        //Log as warning so that it will appear in the production file logs
        LOGGER.warn("{} changed {} SubmissionField records for database upgrade", TASK_NAME, numRowsUpdated);
    }

}
