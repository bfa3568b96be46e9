/*
 * Tests SubmissionsService, and the report query behind EasyFormReportService, on forms with two
 * text fields n1 and t2. Each test builds its own page and form through form(), so no test sees
 * another test's submissions. The tests cover create and owner lookup, update with a changed field
 * set, delete with its field rows, owner lookup on anonymous forms, rollback of a failing create,
 * and searching, sorting and paging of report rows.
 */
package net.calriro.plugins.conf.easyform.db;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.easyform.reports.Row;
import net.calriro.plugins.conf.easyform.service.EasyFormReportService;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SubmissionsServiceTest {
    private final FormsService forms = TestHost.bean(TestHost.EASY_FORMS, FormsService.class);
    private final SubmissionsService submissions = TestHost.bean(TestHost.EASY_FORMS, SubmissionsService.class);

    /**
     * Creates a page titled after the name, creates the form with alice as its creator, and saves
     * a two-field design. The form is then re-read by id, so the caller gets the stored design
     * rather than the instance from create.
     */
    private Form form(String name, boolean anonymous) {
        long page = TestHost.page("DS", "Submissions service " + name, "");
        Form form = forms.create(name, page, name, "alice", false, anonymous, "", "", "");
        forms.update(form, "{\"fields\":[{\"uid\":\"n1\",\"field_type\":\"text\",\"label\":\"Name\"},"
                + "{\"uid\":\"t2\",\"field_type\":\"text\",\"label\":\"Text\"}]}", "alice");
        return forms.find(form.getID());
    }

    /**
     * Takes names and values in turn and expects an even count. For example, ("n1", "Alice", "t2",
     * "x") gives {n1=Alice, t2=x}. An odd count runs past the array end on the last name.
     */
    private static Map<String, String> values(String... namesAndValues) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Builds the name-to-value map of a stored submission through the static doGetValue, so it
     * compares directly with a map from values().
     */
    private static Map<String, String> stored(Submission submission) {
        Map<String, String> values = new LinkedHashMap<>();
        for (SubmissionField field : submission.getFields()) {
            values.put(field.getName(), SubmissionField.doGetValue(field));
        }
        return values;
    }

    @Test
    void submissionIsCreatedFoundByItsOwnerUpdatedAndDeleted() {
        Form form = form("ss-plain", false);
        Submission submission = submissions.create(form, "alice", values("n1", "Alice", "t2-x", "first"));
        assertEquals("alice", submission.getUserKey());
        assertEquals(submission, submissions.findUserSubmission(form, "alice"));
        assertNull(submissions.findUserSubmission(form, "bob"));

        String longText = StringUtils.repeat("z", 300);
        // The update passes t3 instead of t2-x. The stored map then equals exactly the new values,
        // so the field that is no longer sent is gone.
        submissions.update(submissions.find(submission.getID()), values("n1", "Alicia", "t3", longText), false);
        Submission stored = submissions.find(submission.getID());
        assertEquals(values("n1", "Alicia", "t3", longText), stored(stored));
        // A 300-character value keeps its full text as the value, and its first 255 characters as
        // the short value.
        assertEquals(longText.substring(0, 255), stored.getFields()[1].getShortValue());
        assertEquals(stored, submissions.findUserSubmission(form, "alice"));

        // Delete returns true once and removes the submission's field rows with it. A second
        // delete of the same id returns false.
        assertTrue(submissions.delete(submission.getID()));
        assertNull(submissions.find(submission.getID()));
        assertEquals(0, TestHost.bean(TestHost.EASY_FORMS, ActiveObjects.class)
                .count(SubmissionField.class, "SUBMISSION_ID = ?", submission.getID()));
        assertFalse(submissions.delete(submission.getID()));
    }

    @Test
    void anonymousSubmissionIsFoundByItsOwnerAfterUpdates() {
        Form form = form("ss-anonymous", true);
        Submission submission = submissions.create(form, "alice", values("n1", "hidden"));
        // On an anonymous form the stored user key is empty. findUserSubmission still finds
        // alice's submission, both before and after an update.
        assertEquals("", submission.getUserKey());
        assertEquals(submission, submissions.findUserSubmission(form, "alice"));

        submissions.update(submission, values("n1", "still hidden"), true);
        assertEquals("", submissions.find(submission.getID()).getUserKey());
        assertEquals(submission, submissions.findUserSubmission(form, "alice"));
    }

    @Test
    void failureInsideCreateLeavesNoRow() {
        Form form = form("ss-failure", false);
        // the second field has no uid: the submission and the first field are written before it fails
        assertThrows(IllegalArgumentException.class, () -> submissions.create(form, "alice", values("n1", "kept?", "-x", "bad")));
        // Neither the submission nor the field written before the failure remains, so the whole
        // create is undone together.
        assertEquals(0, submissions.count(form.getID()));
        assertEquals(0, TestHost.bean(TestHost.EASY_FORMS, ActiveObjects.class)
                .count(SubmissionField.class, "FORM_ID = ?", form.getID()));
    }

    @Test
    void reportQuerySearchesSortsAndPages() throws InterruptedException {
        Form form = form("ss-report", false);
        // The 5 ms pauses give the three submissions distinct created times, making their creation
        // order cherry, apple, banana.
        int cherry = submissions.create(form, "alice", values("n1", "cherry", "t2", "red")).getID();
        Thread.sleep(5);
        int apple = submissions.create(form, "bob", values("n1", "apple", "t2", "green")).getID();
        Thread.sleep(5);
        int banana = submissions.create(form, "admin", values("n1", "banana", "t2", "dark red")).getID();
        EasyFormReportService reports = TestHost.bean(TestHost.EASY_FORMS, EasyFormReportService.class);

        // sorted by a field's value (aliases and join), paged
        Report page = reports.getReportPage(0, 2, "asc", 1, "n1", "", false, form);
        // Offset 0 with page size 2, sorted ascending by n1 values, gives apple then banana. Both
        // totals are 3, since there is no search. Offset 2 returns the remaining cherry.
        assertEquals(List.of(apple, banana), ids(page));
        assertEquals(3, page.getRowsTotal());
        assertEquals(3, page.getRowsFiltered());
        assertEquals(List.of(cherry), ids(reports.getReportPage(2, 2, "asc", 1, "n1", "", false, form)));

        // sorted by a field's value and searched in it (distinct)
        page = reports.getReportPage(0, 10, "desc", 1, "n1", "e", false, form);
        // Searching "e" matches cherry and apple but not banana, which the descending sort lists
        // as cherry then apple. The filtered count is 2.
        assertEquals(List.of(cherry, apple), ids(page));
        assertEquals(2, page.getRowsFiltered());

        // searched in any field, sorted by date, paged
        assertEquals(List.of(cherry, banana), ids(reports.getReportPage(0, 10, "asc", 0, "createdDate", "red", false, form)));
        // "red" matches cherry's "red" and banana's "dark red". Ascending by created date gives
        // cherry then banana. Descending by updated date gives banana then cherry, so offset 1
        // with size 1 returns cherry.
        page = reports.getReportPage(1, 1, "desc", 0, "updatedDate", "red", false, form);
        assertEquals(List.of(cherry), ids(page));
        assertEquals(2, page.getRowsFiltered());

        // default order: latest update first
        submissions.update(submissions.find(apple), values("n1", "apple", "t2", "green"), false);
        // Apple has just been updated, so it comes first when no order is given, followed by
        // banana and cherry. With size 0 all three rows come back here. The "red" search keeps
        // banana and cherry, in that same order.
        assertEquals(List.of(apple, banana, cherry), ids(reports.getReportPage(0, 0, null, -1, null, null, false, form)));
        assertEquals(List.of(banana, cherry), ids(reports.getReportPage(0, 10, null, -1, null, "red", false, form)));
    }

    private static List<Integer> ids(Report report) {
        return report.getRows().stream().map(Row::getId).collect(Collectors.toList());
    }
}
