package net.calriro.plugins.conf.easyform.db;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Map;

/**
 * Every method runs inside an ActiveObjects transaction, so a failing call rolls back its partial
 * writes.
 */
@Transactional
public interface SubmissionsService
{
  /**
   * Creates a new unvalidated submission
   * @param form the form submitted
   * @param userKey the submitter's user key, stored hashed as the anonymous ID too
   * @param values the values map
   * @return new submission
   */
  Submission create(Form form, String userKey, Map<String, String> values);

  /**
   * Updates the form submission
   * @param submission the submission
   * @param values the values
   * @param isFormAnonymous whether the submission's form is anonymous
   */
  void update(Submission submission, Map<String, String> values, boolean isFormAnonymous);

  /**
   * Finds submissions for a form, filtered by some criteria
   * @param formId the associated form's ID
   * @param offset for paging
   * @param limit for paging
   * @param orderDir direction (asc/desc) to sort
   * @param orderColumn column to sort by; below 0 sorts by the default order
   * @param orderUid uid of the field to sort by
   * @param search text the field values are searched for
   * @return paged result set with total and filtered counts
   */
  PagedResultSet<Submission> find(int formId, int offset, int limit, String orderDir, int orderColumn, String orderUid, String search);

  /**
   * Finds the submission by ID
   * @param submissionId the submission ID
   * @return submission object
   */
  Submission find(int submissionId);

  /**
   * Finds the logged in user's submission for this form
   * @param form the form in question
   * @param userKey the user key
   * @return user submission if it exists, null otherwise
   */
  Submission findUserSubmission(Form form, String userKey);

  /**
   * How many entries does this form have?
   * @param formId ID of the form
   * @return count
   */
  int count(int formId);

  /**
   * Is this field empty in every submission by our definition?
   * @param fieldUid the uid of the field to check
   * @return boolean true if empty
   */
  boolean isEmpty(String fieldUid);

  /**
   * Delete a single submission.
   * @param submissionId the ID of the submission
   * @return boolean if deleted
   */
  boolean delete(int submissionId);

  /**
   * Delete all submissions for a form.
   * @param formId the ID of the form
   * @return boolean if deleted
   */
  boolean deleteAllSubmissionsForForm(int formId);
}
