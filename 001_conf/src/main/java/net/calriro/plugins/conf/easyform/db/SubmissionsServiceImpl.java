/*
 * Stores and queries form submissions through ActiveObjects, where each Submission row owns
 * SubmissionField rows that carry its id, the form id, a name and a uid. create, update and
 * delete(int) throw ReadOnlyException while read-only access mode is on. create saves the
 * Submission before adding its fields, and both delete methods remove fields before submissions.
 * The paged find builds one query whose sort and search clauses depend on the configured
 * identifier delimiter and on the sort target, which is a date column or a field uid; a field sort
 * or a search joins SubmissionField under the aliases s and sf. User lookup matches the raw user
 * key or its SHA-256 or SHA-1 hex hash.
 */
package net.calriro.plugins.conf.easyform.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.util.Fields;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SubmissionsServiceImpl implements SubmissionsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubmissionsServiceImpl.class);

    private static final String DESC = "DESC";
    private static final String ASC = "ASC";
    /**
     * These orderUid values make find sort on the submission's own CREATED or UPDATED column
     * instead of a field's SHORT_VALUE.
     */
    private static final String CREATED_DATE_UID = "createdDate";
    private static final String UPDATED_DATE_UID = "updatedDate";


    private final ActiveObjects ao;
    private final EasyFormsPluginService pluginService;
    private final PermissionsService permissionsService;
    /**
     * Read again on every paged find call, so a change to the delimiter setting applies to the
     * next query.
     */
    private final ConfigurationService configurationService;

    public SubmissionsServiceImpl(ActiveObjects ao, EasyFormsPluginService pluginService,
                                  PermissionsService permissionsService, ConfigurationService configurationService) {
        this.ao = ao;
        this.pluginService = pluginService;
        this.permissionsService = permissionsService;
        this.configurationService = configurationService;
    }

    @Override
    public Submission create(Form form, String userKey, Map<String, String> fields) {
        if (permissionsService.isReadOnlyAccessModeEnabled()) {
            throw new ReadOnlyException("Cannot create submission in read-only mode");
        }

        // The Submission is saved before any field is created, because each field points back to
        // it through setSubmission.
        Submission submission = ao.create(Submission.class, EasyFormEntities.createdParams());
        submission.setFormId(form.getID());
        // The hash is stored even for non-anonymous forms, so doFindUserSubmission can still match
        // the row by ANONYMOUS_USER_KEY after USER_KEY has been blanked.
        submission.setAnonymousUserKey(DigestUtils.sha256Hex(userKey));

        if (form.isAnonymous()) {
            submission.setUserKey("");
        } else {
            submission.setUserKey(userKey);
        }

        submission.setPluginVersion(pluginService.getPluginVersion());

        submission.save();

        for (Map.Entry<String, String> entry : fields.entrySet()) {
            createField(form.getID(), submission, entry.getKey(), entry.getValue());
        }

        return submission;
    }

    private SubmissionField createField(int formId, Submission submission, String key, String value) {
        SubmissionField field = ao.create(SubmissionField.class, EasyFormEntities.createdParams());
        field.setSubmission(submission);
        field.setFormId(formId);
        field.setName(key);
        // The uid is derived from the field name. A name that yields an empty uid aborts the whole
        // create or update call with IllegalArgumentException.
        String uid = Fields.getUidFromName(key);
        if (StringUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("Submission field uid is required");
        }
        field.setUid(uid);
        SubmissionField.doSetValue(field, value);
        // A save failure is logged with the form id and then rethrown unchanged to the caller.
        try {
            field.save();
        } catch (Exception e) {
            LOGGER.error("Failure saving field on form " + formId, e);
            throw e;
        }
        return field;
    }

    @Override
    public void update(Submission submission, Map<String, String> fieldsToUpdate, boolean isFormAnonymous) {
        if (permissionsService.isReadOnlyAccessModeEnabled()) {
            throw new ReadOnlyException("Cannot update submission in read-only mode");
        }

        // Each update stamps the current plugin version and the updated timestamp, whether or not
        // any field value changes.
        submission.setPluginVersion(pluginService.getPluginVersion());
        EasyFormEntities.updated(submission);
        // Hashing must happen before the user key is blanked below; a key already blanked (an
        // anonymous form's submission) keeps the hash stored at creation.
        if (StringUtils.isNotBlank(submission.getUserKey())) {
            submission.setAnonymousUserKey(DigestUtils.sha256Hex(submission.getUserKey()));
        }

        // An anonymous form blanks USER_KEY on update, after the hash above has already been
        // refreshed from it.
        if (isFormAnonymous && StringUtils.isNotBlank(submission.getUserKey())) {
            submission.setUserKey("");
        }

        submission.save();

        // Update any of the fields that have values
        Query query = Query.select().where("SUBMISSION_ID = ?", submission.getID());
        // Loads every stored field of this submission so that incoming names can be matched
        // against them.
        ArrayList<SubmissionField> previousFields = Lists.newArrayList(ao.find(SubmissionField.class, query));

        // Maps.uniqueIndex throws IllegalArgumentException if two stored fields share a name.
        Map<String, SubmissionField> previousFieldsByName =
                Maps.uniqueIndex(previousFields, SubmissionField::getName);

        int formId = submission.getFormId();
        Set<String> currentNames = Sets.newHashSet();

        // go through each incoming field and update its value
        for (Map.Entry<String, String> entry : fieldsToUpdate.entrySet()) {
            String name = entry.getKey();
            currentNames.add(name);

            SubmissionField field = previousFieldsByName.get(name);

            if (field != null) {
                // field exists
                SubmissionField.doSetValue(field, entry.getValue());
                field.save();
            } else {
                // field does not exist (new field), so create
                createField(formId, submission, entry.getKey(), entry.getValue());
            }
        }

        // remove any old fields not represented by the new submission update (such as deleted fields)

        // names in db but not in new submission data
        Set<String> missingNames = Sets.newHashSet(previousFieldsByName.keySet());
        Iterables.removeAll(missingNames, currentNames);

        for (String name : missingNames) {
            // Deletion is keyed by submission id and name, matching the keys used for the lookup
            // above.
            ao.deleteWithSQL(SubmissionField.class, "SUBMISSION_ID = ? AND NAME = ?", submission.getID(), name);
        }
    }

    @Override
    public PagedResultSet<Submission> find(int formId, int offset, int limit, final String orderDir, final int orderColumn,
            final String orderUid, final String search) {
        // Unfiltered total for the form. When it is zero, the method returns an empty page without
        // building a query.
        int recordsTotal = count(formId);
        List<Submission> items = new ArrayList<>();

        if (recordsTotal == 0) {
            return new PagedResultSet<>(items, 0, 0, offset, limit);
        }

// If the total record count is not zero, but the items list is still empty, maybe it is due to the database
// statement is trying to access a column (field) with incorrect case.

        Configuration configuration = configurationService.get();
        Query query = Query.select().where("FORM_ID = ?", formId);

        String dbIdentifierDelimiterStrVal = configuration.getDbIdentifierDelimiter();

        // A blank setting falls back to DOUBLE_QUOTE. A non-blank name that is not an enum
        // constant makes valueOf throw IllegalArgumentException.
        if (StringUtils.isBlank(dbIdentifierDelimiterStrVal)) {
            dbIdentifierDelimiterStrVal = Configuration.DbIdentifierDelimiter.DOUBLE_QUOTE.name();
        }

        Configuration.DbIdentifierDelimiter DB_IDENTIFIER_DELIMITER_ENUM =
            Configuration.DbIdentifierDelimiter.valueOf(dbIdentifierDelimiterStrVal);

        boolean addedWhereClauseForSearch = false;
        boolean addedAlias = false;

        // With DOUBLE_QUOTE this gives "UPDATED" DESC, meaning the most recently updated
        // submissions come first.
        String DEFAULT_SORT_CLAUSE = getOrderByClause(DB_IDENTIFIER_DELIMITER_ENUM, "UPDATED", DESC);

        // A negative orderColumn means no sort was requested, so the default order is used and
        // orderUid is ignored.
        if (orderColumn < 0) {
            query = query.order(DEFAULT_SORT_CLAUSE);

        } else if (StringUtils.isEmpty(orderUid)) {
            query = query.order(DEFAULT_SORT_CLAUSE);
            LOGGER.error("Missing orderUid for sorting, using default sort");

        } else if (CREATED_DATE_UID.equals(orderUid)) {
            String orderDirParsed = parseOrderDir(orderDir);
            String orderByClause = getOrderByClause(DB_IDENTIFIER_DELIMITER_ENUM, "CREATED", orderDirParsed);

            query = query.order(orderByClause);

        } else if (UPDATED_DATE_UID.equals(orderUid)) {
            String orderDirParsed = parseOrderDir(orderDir);
            String orderByClause = getOrderByClause(DB_IDENTIFIER_DELIMITER_ENUM, "UPDATED", orderDirParsed);

            query = query.order(orderByClause);

        } else {
            // Sorting by a field uid rebuilds the query from scratch. Because the where clause
            // requires sf.UID to equal orderUid, only submissions that have a field with that uid
            // are returned.
            String orderDirParsed = parseOrderDir(orderDir);

            if (StringUtils.isBlank(search)) {
                query = Query.select().where("s.FORM_ID = ? AND sf.UID = ?", formId, orderUid);

            } else {
                // When a search is given, it is restricted to the same uid's SHORT_VALUE. distinct
                // is added, and the flag stops the generic search block below from replacing this
                // clause.
                String searchWithWildcards = "%" + search + "%";
                query =
                    Query.select().where("s.FORM_ID = ? AND sf.UID = ? AND sf.SHORT_VALUE LIKE ?", formId,
                        orderUid, searchWithWildcards).distinct();
                addedWhereClauseForSearch = true;
            }

            // The sf. prefix qualifies the delimited column, e.g. sf."SHORT_VALUE" ASC for
            // DOUBLE_QUOTE.
            String orderByClause = getOrderByClause(DB_IDENTIFIER_DELIMITER_ENUM, "SHORT_VALUE", orderDirParsed);

            query = query.alias(Submission.class, "s")
                    .alias(SubmissionField.class, "sf")
                    .join(SubmissionField.class, "s.ID = sf.SUBMISSION_ID")
                    .order("sf." + orderByClause);

            addedAlias = true;
        }

        // Generic search used with the default or date sorts: it joins the fields and matches the
        // text in any field's SHORT_VALUE. The join can yield one row per matching field, so
        // distinct keeps each submission once.
        if (!StringUtils.isBlank(search) && !addedWhereClauseForSearch) {
            String searchWithWildcards = "%" + search + "%";

            if (!addedAlias) {
                // The where call replaces the plain FORM_ID condition with an alias-qualified one,
                // while the order clause already set is kept.
                query = query.alias(Submission.class, "s")
                        .alias(SubmissionField.class, "sf")
                        .join(SubmissionField.class, "s.ID = sf.SUBMISSION_ID")
                        .where("s.FORM_ID = ? AND sf.SHORT_VALUE LIKE ?", formId, searchWithWildcards)
                        .distinct();
            } else {
                query = Query.select().where("s.FORM_ID = ? AND sf.SHORT_VALUE LIKE ?", formId, searchWithWildcards)
                        .distinct();
            }
        }

        int recordsFilteredTotal = 0;

        // With no search the filtered total equals recordsTotal. Otherwise matching rows are
        // counted with the order clause detached and then reattached for the paged query.
        if (StringUtils.isBlank(search)) {
            recordsFilteredTotal = recordsTotal;
        } else {
            // Only used for the count statement
            String orderClause = query.getOrderClause();
            query.setOrderClause(null);
            recordsFilteredTotal = countTotalFilteredSubmissions(query);

            // Put it back for the paged query
            query.setOrderClause(orderClause);
        }

        // The offset is always applied. A limit of zero or less leaves the page unbounded,
        // returning every row from the offset onward.
        query = query.offset(offset);

        if (limit > 0) {
            query = query.limit(limit);
        }

        // Database errors are logged rather than thrown. The result then has an empty item list
        // but still reports both totals.
        try {
            Submission[] submissions = ao.find(Submission.class, query);
            items = Collections.unmodifiableList(Lists.newArrayList(submissions));

        } catch (Exception e) {
            LOGGER.error("Database error finding Easy Form submissions. See the admin setting for dbIdentifierDelimiter for a possible solution", e);
        }

        return new PagedResultSet<>(items, recordsTotal, recordsFilteredTotal, offset, limit);
    }

    /**
     * Wraps the column name in the configured quoting. For example, SQUARE_BRACKETS with CREATED
     * and DESC gives [CREATED] DESC, while NONE gives CREATED DESC.
     */
    private String getOrderByClause(Configuration.DbIdentifierDelimiter dbIdentifierDelimiter, String columnName,
        String orderDir) {
        String orderClause;

        switch (dbIdentifierDelimiter) {
            case SQUARE_BRACKETS:
                orderClause = "[" + columnName + "] " + orderDir;
                break;

            case BACK_QUOTE:
                orderClause = "`" + columnName + "` " + orderDir;
                break;

            case NONE:
                orderClause = columnName + " " + orderDir;
                break;

            case DOUBLE_QUOTE:
            default:
                orderClause = "\"" + columnName + "\" " + orderDir;
        }
        return orderClause;
    }

    /**
     * Counts the total number of submission records in our database that are matching the original Query, including
     * applying the provided "search" criteria, but without considering the limit/offset pagination settings. This is
     * necessary for filtered search in order to correctly determine the total number of records remaining after applying
     * the search criteria, but prior to limiting the number of records to be retrieved from the database.
     */
    private int countTotalFilteredSubmissions(Query query) {
        // A one-element array lets the anonymous callback increment the count. Each matching row
        // is streamed once, so the cost grows with the number of matches.
        final int[] totalFilteredSubmissions = new int[] {0};

        ao.stream(Submission.class, query, new EntityStreamCallback<Submission, Integer>() {
            @Override
            public void onRowRead(Submission entity) {
                totalFilteredSubmissions[0]++;
            }
        });

        return totalFilteredSubmissions[0];
    }

    /**
     * Matching ignores case, so "desc" yields DESC. A blank or unrecognized value is logged and
     * treated as ASC.
     */
    private static String parseOrderDir(String orderDir) {
        if (StringUtils.isBlank(orderDir)) {
            LOGGER.error("Empty orderDir, defaulting to ASC");
            return ASC;
        }

        if (DESC.equalsIgnoreCase(orderDir)) {
            return DESC;
        } else if (ASC.equalsIgnoreCase(orderDir)) {
            return ASC;
        } else {
            LOGGER.error("Unrecognized orderDir, defaulting to ASC");
            return ASC;
        }
    }

    @Override
    public Submission find(int submissionId) {
        // Returns the first row matching the id, or null when there is none.
        Submission[] submissions = ao.find(Submission.class, "ID = ?", submissionId);
        if (submissions != null && submissions.length != 0) {
            return submissions[0];
        } else {
            return null;
        }
    }

    @Override
    public Submission findUserSubmission(Form form, String userKey) {
        // The SHA-256 match is tried first. The SHA-1 lookup runs only when nothing matched,
        // covering rows whose ANONYMOUS_USER_KEY holds a SHA-1 hash.
        Submission submission = doFindUserSubmission(form, userKey, DigestUtils.sha256Hex(userKey));

        if (submission == null) {
            // former submissions did anonymous sha1 instead of sha256
            submission = doFindUserSubmission(form, userKey, DigestUtils.sha1Hex(userKey));
        }

        return submission;
    }

    private Submission doFindUserSubmission(Form form, String userKey, String hashedHexUserKey) {
        // Matches rows where the plain key is stored or where only its hash remains. Among several
        // matches, the most recently updated one is returned.
        Query query = Query.select().where("FORM_ID = ? AND (USER_KEY = ? OR " +
                "ANONYMOUS_USER_KEY = ?)", form.getID(), userKey, hashedHexUserKey)
                .order("UPDATED DESC")
                .limit(1);
        Submission[] submissions = ao.find(Submission.class, query);
        if (submissions != null && submissions.length != 0) {
            return submissions[0];
        } else {
            return null;
        }
    }

    @Override
    public int count(int formId) {
        // Counts all submissions of the form, without any search filter.
        return ao.count(Submission.class, "FORM_ID = ?", formId);
    }

    @Override
    public boolean delete(int submissionId) {
        LOGGER.debug("Submissions service deleting submission: {}", submissionId);

        if (permissionsService.isReadOnlyAccessModeEnabled()) {
            LOGGER.error("Tried to delete a submission in read-only mode");
            throw new ReadOnlyException("Cannot delete submission in read-only mode");
        }

        // Fields go first, so no field row is left pointing to a deleted submission. The fields
        // are removed even when no submission with that id exists.
        int numFieldsDeleted = ao.deleteWithSQL(SubmissionField.class, "SUBMISSION_ID = ?", submissionId);
        LOGGER.debug("Submissions service deleting submission: {}, deleted {} submission fields", submissionId, numFieldsDeleted);
        int numSubmissionsDeleted = ao.deleteWithSQL(Submission.class, "ID = ?", submissionId);
        LOGGER.debug("Submissions service deleting submission: {}, deleted {} submission (expected to delete 1)", submissionId, numSubmissionsDeleted);

        // The result is true only if a submission row was actually removed.
        return numSubmissionsDeleted > 0;
    }

    @Override
    public boolean deleteAllSubmissionsForForm(int formId) {
        LOGGER.debug("Submissions service deleting all submissions for form: {}", formId);

        String formIdQuery = "FORM_ID = ?";
        // Both tables are cleared by FORM_ID. The method returns false when the form had no
        // submissions, even if field rows were deleted.
        int numFieldsDeleted = ao.deleteWithSQL(SubmissionField.class, formIdQuery, formId);
        LOGGER.debug("Submissions service deleting all submissions for form: {}, deleted {} fields", formId, numFieldsDeleted);
        int numSubmissionsDeleted = ao.deleteWithSQL(Submission.class, formIdQuery, formId);
        LOGGER.debug("Submissions service deleting all submissions for form: {}, deleted {} submissions", formId, numSubmissionsDeleted);

        return numSubmissionsDeleted > 0;
    }

    @Override
    public boolean isEmpty(String fieldUid) {
        // check for a non-null value
        int fullFieldsCount = ao.count(
                SubmissionField.class,
                "UID = ? AND VALUE IS NOT NULL",
                fieldUid
        );

        return fullFieldsCount == 0;
    }
}
