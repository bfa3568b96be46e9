package net.calriro.plugins.conf.easyform.db;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Forms service interface.
 */
@Transactional
public interface FormsService
{
    /**
     * Get a form by unique id.
     *
     * @param id   The form id.
     *
     * @return  The form or {@code null} if not found.
     */
    Form find(int id);

    /**
     * Get a form by page id and name.
     *
     * @param pageId       The page id.
     * @param name         The name.
     *
     * @return  The form or {@code null} if not found.
     */
    Form find(long pageId, String name);

    /**
     * Get all the forms.
     *
     * @return  The forms.
     */
    Iterable<Form> findAll();

    /**
     * Count all the forms.
     *
     * @return  The form count.
     */
    int countAll();

    /**
     * Count filtered forms.
     *
     * @param whereClause  The where clause.
     * @param params       The where parameters.
     *
     * @return  The filtered form count.
     */
    int countFiltered(@NotNull String whereClause, Object ... params);

    /**
     * Create a new form.
     *
     * @param name         The form name.
     * @param pageId       The confluence page id.
     * @param title        The form title.
     * @param userKey      The key of the user creating the form.
     * @param reportsUnrestricted Allowed anyone (which has appropriate permissions for the page) to view reports
     * @param anonymous Allow anyone who can VIEW the page to submit the form
     *
     * @return  The form database entity.
     */
    Form create(String name, long pageId, String title, String userKey, boolean reportsUnrestricted, boolean anonymous, String notifyUsers, String notifyGroups, String notifyEmails);

    /**
     * Update the design of an existing form.
     *
     * @param form         The form database entity.
     * @param descriptor   The form design JSON.
     * @param userKey      The key of the user updating the form.
     */
    void update(Form form, String descriptor, String userKey);

    /**
     * Update metadata of an existing form.
     *
     * @param form         The form database entity.
     * @param userKey      The key of the user updating the form.
     * @param name         The form name.
     * @param title        The form title.
     * @param reportsUnrestricted Allowed anyone (which has appropriate permissions for the page) to view reports
     * @param anonymous Allow anyone who can VIEW the page to submit the form
     */
    void update(Form form, String userKey, String name, String title, boolean reportsUnrestricted, boolean anonymous, String notifyUsers, String notifyGroups, String notifyEmails);

    /**
     * Delete a form.
     *  
     * @param form  The form database entity.
     * 
     * @return True if deleted.
     */
    boolean delete(Form form);

    /**
     * Make a copy of a form.
     *
     * Form initial is copied to form {@code name}.
     *
     * @param initial      The form to copy.
     * @param name         The new form name.
     * @param pageId       The confluence page id.
     * @param title        The form title.
     * @param userKey      The key of the user copying the form.
     * @param reportsUnrestricted Allowed anyone (which has appropriate permissions for the page) to view reports
     * @param anonymous Allow anyone who can VIEW the page to submit the form
     *
     * @return  The new form.
     */
    Form copy(Form initial, String name, long pageId, String title, String userKey, boolean reportsUnrestricted, boolean anonymous, String notifyUsers, String notifyGroups, String notifyEmails);

    /**
     * Find forms with an optional filter.
     *
     * @param offset       The number of results to skip.
     * @param limit        The maximum number of results to return.
     * @param whereClause  The where clause.
     * @param orderClause  The order clause.
     * @param params       The where parameters.
     *
     * @return  Forms matching where clause.
     */
    List<Form> findFiltered(int offset, int limit, @NotNull String whereClause, @NotNull String orderClause, Object ... params);
}
