package net.calriro.plugins.conf.easyform.db.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.calriro.plugins.conf.easyform.db.SubmissionField;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the values of existing SubmissionField entities into the short value column.
 */
public class ActiveObjectUpgradeTask001 implements ActiveObjectsUpgradeTask {

    /**
     * Logged at warn level so the one-off upgrade shows up under default production log levels.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveObjectUpgradeTask001.class);

    private static final int QUERY_PAGE_SIZE = 100;

    private static final int AO_VARCHAR_DEFAULT_SIZE_LIMIT = 255;

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(final ModelVersion currentVersion, final ActiveObjects ao) {

        // Brings the SubmissionField table up to the new model first, so the short value column
        // exists before rows are read or saved.
        ao.migrate(SubmissionField.class);

        // record count, only used for logging
        int recordsTotal = ao.count(SubmissionField.class);
        LOGGER.warn("Upgrading {} SubmissionField entities for the Easy Forms plugin. This is a normal operation but is logged as a warning because it only happens once and we want it to be logged in most production environments", recordsTotal);

        int numRecordsUpgraded = upgradeShortValueColumn(ao, true);

        LOGGER.warn("Upgraded {} SubmissionField entities for the Easy Forms plugin.", numRecordsUpgraded);
    }

    /**
     * Fills the short value column from the value column. With saveAll every row holding a value
     * is saved; otherwise only rows whose columns change. Returns the number of rows saved.
     */
    public static int upgradeShortValueColumn(final ActiveObjects ao, final boolean saveAll) {
        int numRecordsUpgraded = 0;

        // paginate through results
        int offset = 0;
        // Ordering by ID keeps page boundaries stable, and rows are updated but never deleted, so
        // offset paging visits each row once.
        Query query = Query.select().order("ID ASC").offset(offset).limit(QUERY_PAGE_SIZE);
        SubmissionField[] submissionFields = ao.find(SubmissionField.class, query);
        while (submissionFields != null && submissionFields.length > 0) {

            for (SubmissionField submissionField : submissionFields) {
                boolean changed = false;

                String clobValue = submissionField.getValue();
                if (!StringUtils.isEmpty(clobValue)) {
                    // Values over 255 characters keep the full text in the clob and get a
                    // truncated copy. For example, a 300-character value stores its first 255
                    // characters as the short value.
                    if (clobValue.length() > AO_VARCHAR_DEFAULT_SIZE_LIMIT) {
                        String shortValue = SubmissionField.toShortValue(clobValue, AO_VARCHAR_DEFAULT_SIZE_LIMIT);
                        changed = saveAll || !shortValue.equals(submissionField.getShortValue());
                        submissionField.setShortValue(shortValue);
                    } else {
                        // Values that fit are moved entirely, so the clob is cleared.
                        submissionField.setShortValue(clobValue);
                        submissionField.setValue(null);
                        changed = true;
                    }

                    if (changed) {
                        submissionField.save();
                        numRecordsUpgraded += 1;
                    }
                }
            }

            // stop if the page returned more records than requested
            if (submissionFields.length > QUERY_PAGE_SIZE) {
                break;
            }

            // get the next page after processing all records for this page
            offset += QUERY_PAGE_SIZE;
            query = Query.select().order("ID ASC").offset(offset).limit(QUERY_PAGE_SIZE);
            submissionFields = ao.find(SubmissionField.class, query);

        }

        return numRecordsUpgraded;
    }
}
