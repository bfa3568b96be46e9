/*
 * Turns one stored submission into a report row. It looks up the submitter's display name unless
 * the form is anonymous, formats both timestamps as ISO 8601, and gathers submitted values into
 * one Field per uid. create sorts the submission's fields by entity ID and hands them to
 * getOrderedFields. That method makes two passes: first it notes which checkbox and radio entries
 * chose the localized "other" label, then it merges values by uid while skipping the companion
 * custom entries. It returns exactly one field per report column, in column order. The JAXB
 * annotations wrap the fields under a "fields" element when the row is marshalled to XML.
 */
package net.calriro.plugins.conf.easyform.reports;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.easyform.db.SubmissionField;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Dates;
import net.calriro.plugins.conf.util.Fields;
import net.java.ao.Entity;

import org.apache.commons.lang3.StringUtils;

/**
 * Representation of a {@link Submission} in a report format.
 */
@XmlRootElement
public class Row {

    private int id;
    private String userKey;
    private String userName;
    private String created;
    private String updated;
    private List<Field> fields;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    @XmlElement(name = "field", type = Field.class)
    @XmlElementWrapper(name = "fields")
    public List<Field> getFields() {
        return fields;
    }

    public void setFields(final List<Field> fields) {
        this.fields = fields;
    }

    public static Row create(final List<Column> columns, final Submission submission, final UsersService usersService, final I18nResolver i18nResolver, final boolean isFormAnonymous) {
        final Row row = new Row();

        // For an anonymous form the key stays empty and the name stays "Anonymous". If a named
        // user has no profile, the row keeps the "Anonymous" name but still records the user key.
        String userUniqueId = "";
        String userName = "Anonymous";
        if (!isFormAnonymous) {
            userUniqueId = submission.getUserKey();
            final UserProfile userProfile = usersService.getUserProfile(userUniqueId);
            if (userProfile != null) {
                userName = userProfile.getFullName();
            }
        }

        row.setUserKey(userUniqueId);
        row.setId(submission.getID());
        row.setUserName(userName);
        row.setCreated(Dates.toIso8601DateTime(submission.getCreated()));
        row.setUpdated(Dates.toIso8601DateTime(submission.getUpdated()));

        final SubmissionField[] fields = submission.getFields();
        /*
         * We sort by ID because SubmissionField has no other more useful information (e.g. checkbox index).
         */
        Arrays.sort(fields, Comparator.comparingInt(Entity::getID));

        // Because of this sort, values that end up under the same uid, such as several ticked
        // checkboxes, are appended in ascending entity ID order.
        final List<Field> orderedFields = getOrderedFields(columns, fields, submission.getPluginVersion(), i18nResolver);
        row.setFields(orderedFields);

        return row;
    }

    /*
     * Orders the fields of a single row according to the column ordering across the whole report.
     */
    private static List<Field> getOrderedFields(final List<Column> columns, final SubmissionField[] submissionFields,
            final String pluginVersion, final I18nResolver i18nResolver) {
        final Map<String, Field> fields = new HashMap<>();

        final Set<String> otherCheckboxes = new HashSet<>();
        final Set<String> otherRadios = new HashSet<>();

        // The label is compared with unescaped submitted values below, so a blank translation
        // aborts building the row with IllegalStateException.
        final String otherOptionLabel = i18nResolver.getText("ef.js.form.checkbox.other.option.label");
        if (StringUtils.isBlank(otherOptionLabel)) {
            throw new IllegalStateException("There is no label for key ef.js.form.checkbox.other.option.label");
        }

        // This first pass only records names. For example, "x-cb-custom" whose value equals the
        // label goes into otherCheckboxes, and "x-rb" whose value equals the label goes into
        // otherRadios.
        for (final SubmissionField submissionField : submissionFields) {
            final String name = submissionField.getName();
            final String submissionFieldValue = SubmissionField.doGetValue(submissionField);
            final String value = Fields.unescape(submissionFieldValue, pluginVersion);
            if (value != null && value.equals(otherOptionLabel)) {
                if (name.endsWith("-cb-custom")) {
                    otherCheckboxes.add(name);
                } else if (name.endsWith("-rb")) {
                    otherRadios.add(name);
                }
            }
        }

        for (final SubmissionField submissionField : submissionFields) {
            final String name = submissionField.getName();
            // The skip test below strips suffixes to find the twin. For "x-cb-custom-value",
            // dropping 6 characters gives "x-cb-custom". For "x-rb-custom-value", dropping 13
            // characters gives "x-rb". A custom value is kept only if its twin was recorded in the
            // first pass, and a "-rb" entry whose raw value equals the label is dropped.
            final String uid = Fields.getUidFromName(name);

            /**
             * SubmissionFields can be
             * Checkbox (-cb) , radio (-rb) and (Other - Custom) -cb-custom or -rb-custom
             * (Other - Custom) these fields tally with a -cb-custom-value or -rb-custom-value respectively.
             * We only want these if the field has a value (-cb/-rb) with a value of "Other".
             */
            if (name.endsWith("-cb-custom")
                    || (name.endsWith("-cb-custom-value") && !otherCheckboxes.contains(name.substring(0, name.length() - 6)))
                    || (name.endsWith("-rb") && otherOptionLabel.equals(SubmissionField.doGetValue(submissionField)))
                    || (name.endsWith("-rb-custom-value") && !otherRadios.contains(name.substring(0, name.length() - 13)))) {
                /**
                 * Skip these fields, since they have a "-cb" / "-rb" twin with the main value If "-rb-custom" or
                 * "-rb-custom-value" are selected the main value will be set to the "other option label".
                 */
                continue;
            }

            // Entries whose names map to the same uid share one Field, so their values build up in
            // a single list.
            Field field = fields.get(uid);
            if (field == null) {
                field = Field.create(uid);
                fields.put(uid, field);
            }

            // The current values are copied into a new list before appending. A null or empty
            // unescaped value is not added, but its uid is still registered in the map.
            final ArrayList<String> values = Lists.newArrayList(field.getValues());
            final String submissionFieldValue = SubmissionField.doGetValue(submissionField);
            final String value = Fields.unescape(submissionFieldValue, pluginVersion);
            if (value != null && value.length() > 0) {
                values.add(value);
            }
            field.setValues(values);
        }

        final List<Field> orderedFields = Lists.newArrayList();

        /*
         * Iterate over column order instead of fields map to impose screen order, rather than submission widget order.
         */
        for (final Column column : columns) {
            final String uid = column.getUid();
            Field field = fields.get(uid);
            // A column with no submitted entry gets a fresh Field, so every row has one field per
            // column. Uids that match no column are left out of the result.
            if (field == null) {
                field = Field.create(uid);
            }
            orderedFields.add(field);
        }

        return orderedFields;
    }
}
