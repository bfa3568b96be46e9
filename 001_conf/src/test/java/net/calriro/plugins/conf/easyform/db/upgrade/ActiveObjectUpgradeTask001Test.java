/*
 * Checks that ActiveObjectUpgradeTask001 fills the short value column from rows written with only
 * the long value. A value of at most 255 characters moves to the short column and leaves the long
 * one null. A longer value stays in the long column, and its first 255 characters are copied to
 * the short one. It also checks the count returned by upgradeShortValueColumn.
 */
package net.calriro.plugins.conf.easyform.db.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.db.EasyFormEntities;
import net.calriro.plugins.conf.easyform.db.SubmissionField;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ActiveObjectUpgradeTask001Test {
    private final ActiveObjects ao = TestHost.bean(TestHost.EASY_FORMS, ActiveObjects.class);

    /** A field as stored before the short value column: its value in the long column only. */
    private SubmissionField oldField(String value) {
        SubmissionField field = ao.create(SubmissionField.class, EasyFormEntities.createdParams());
        field.setName("upgrade-task-001");
        field.setValue(value);
        field.save();
        return field;
    }

    @Test
    void upgradeMovesAShortValueAndKeepsALongOne() {
        // 256 characters is one past what the short column keeps, so this value must stay in the
        // long column.
        String longValue = StringUtils.repeat("l", 256);
        SubmissionField shortField = oldField("short");
        SubmissionField longField = oldField(longValue);

        // The upgrade runs from model version 0, the version of the rows written by oldField.
        new ActiveObjectUpgradeTask001().upgrade(ModelVersion.valueOf("0"), ao);

        SubmissionField moved = ao.find(SubmissionField.class, "ID = ?", shortField.getID())[0];
        assertEquals("short", moved.getShortValue());
        assertNull(moved.getValue());
        SubmissionField kept = ao.find(SubmissionField.class, "ID = ?", longField.getID())[0];
        assertEquals(longValue, kept.getValue());
        assertEquals(longValue.substring(0, 255), kept.getShortValue());

        // the long-running task's pass saves only rows that change: none are left
        assertEquals(0, ActiveObjectUpgradeTask001.upgradeShortValueColumn(ao, false));
        // Only the newly written old-style row needs a change, so the pass reports 1.
        oldField("short again");
        assertEquals(1, ActiveObjectUpgradeTask001.upgradeShortValueColumn(ao, false));
    }
}
