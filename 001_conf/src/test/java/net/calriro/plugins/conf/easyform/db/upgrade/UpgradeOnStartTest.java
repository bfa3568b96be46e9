/*
 * Tests the short value upgrade in two settings. The first writes version 0 data into a separate
 * in-memory H2 database and starts a second runner on it. The runner must move short values, copy
 * the first 255 characters of long ones, and store model version 1. The second puts a stale short
 * value into the shared host's database and runs UpdateSubmissionFieldLongRunningTask directly to
 * see it rewritten from the long value.
 */
package net.calriro.plugins.conf.easyform.db.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import javax.sql.DataSource;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.db.ConfigurationDao;
import net.calriro.plugins.conf.easyform.db.EasyFormEntities;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormField;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.easyform.db.SubmissionField;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.java.ao.Query;

import org.junit.jupiter.api.Test;

import stubs.Runner;
import stubs.ao.H2ActiveObjects;

class UpgradeOnStartTest {
    /**
     * 300 characters exceeds the 255 characters kept as a short value.
     */
    private static final String LONG = "x".repeat(300);

    private static SubmissionField[] fields(ActiveObjects ao, int formId) {
        // Ordering by ID returns fields in the order they were created, so index 0 and 1 match the
        // insert loop.
        return ao.find(SubmissionField.class, Query.select().where("FORM_ID = ?", formId).order("ID ASC"));
    }

    @Test
    void theRunnerUpgradesDataOfAnOlderModelVersion() throws Exception {
        TestHost.RUNNER.port(); // the shared runner is up before this second one
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes.
        // The runner, started and stopped later, therefore works on these same tables.
        String url = "jdbc:h2:mem:upgrade;DB_CLOSE_DELAY=-1";
        DataSource dataSource = H2ActiveObjects.dataSource(url);
        // the data of model version 0: every value in the long column, no model version stored
        H2ActiveObjects old = new H2ActiveObjects(dataSource, String.format("AO_%06X_", TestHost.EASY_FORMS.hashCode() & 0xFFFFFF));
        // The table prefix is AO_ followed by six hex digits from the low 24 bits of the plugin
        // key's hash code, for example 0xABCDEF gives AO_ABCDEF_. migrate creates the tables of
        // the five entities under that prefix.
        old.migrate(Form.class, FormField.class, Submission.class, SubmissionField.class, ConfigurationDao.class);
        Submission submission = old.create(Submission.class, EasyFormEntities.createdParams());
        // One value fits the short column and one does not. Both fields get form id 7, which is
        // how fields() finds them afterwards.
        for (String value : new String[] {"short", LONG}) {
            SubmissionField field = old.create(SubmissionField.class, EasyFormEntities.createdParams());
            field.setSubmission(submission);
            field.setFormId(7);
            field.setName("c1-name");
            field.setUid("c1");
            field.setValue(value);
            field.save();
        }

        // Port 0 is passed to start, and the runner is stopped at once. The assertions below rely
        // only on the upgrade having run during that start.
        Runner.start(0, url).stop();

        SubmissionField[] fields = fields(old, 7);
        assertEquals("short", fields[0].getShortValue());
        assertNull(fields[0].getValue());
        assertEquals(LONG.substring(0, 255), fields[1].getShortValue());
        assertEquals(LONG, fields[1].getValue());
        // The runner records model version 1 in AO_MODEL_VERSION, a table the version 0 data did
        // not contain.
        try (Connection c = dataSource.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT VERSION FROM AO_MODEL_VERSION")) {
            rs.next();
            assertEquals("1", rs.getString(1));
        }
    }

    @Test
    void theLongRunningTaskMendsShortValuesThatDiffer() {
        TestHost.as("admin");
        long pageId = TestHost.page("DS", "Long-running task", "<p>form</p>");
        Form form = TestHost.bean(TestHost.EASY_FORMS, FormsService.class).create("task", pageId, "Task", "ff80800000000001", false, false, "", "", "");
        TestHost.bean(TestHost.EASY_FORMS, SubmissionsService.class).create(form, "ff80800000000001", Map.of("c1-long", LONG));
        ActiveObjects ao = TestHost.bean(TestHost.EASY_FORMS, ActiveObjects.class);
        // The form has one submission with one field. Its short value is set to "stale" so that it
        // differs from the first 255 characters of its value.
        SubmissionField field = fields(ao, form.getID())[0];
        field.setShortValue("stale");
        field.save();

        // run() is called directly on the calling thread, so its changes are visible as soon as it
        // returns.
        new UpdateSubmissionFieldLongRunningTask(ao).run();

        field = fields(ao, form.getID())[0];
        assertEquals(LONG.substring(0, 255), field.getShortValue());
        assertEquals(LONG, field.getValue());
    }
}
