package net.calriro.plugins.conf.easyform;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

import net.calriro.plugins.conf.easyform.db.Form;

/**
 * Permissions service interface.
 */
public interface PermissionsService
{
    /**
     * Can view form.
     * 
     * Determined from Confluence page/blog that it was created in.
     * 
     * @param form The form from the database.
     * 
     * @return True if the current user is permitted to view this form.
     */
    boolean isFormViewable(Form form);

    /**
     * Can edit form.
     * 
     * Determined from Confluence page/blog that it was created in.
     * 
     * @param form The form from the database.
     * 
     * @return True if the current user is permitted to edit this form.
     */
    boolean isFormEditable(Form form);

    /**
     * Can edit form.
     * 
     * Determined from Confluence page/blog that it was created in.
     * 
     * @param pageOrBlog Confluence page or blog where form resides on.
     * 
     * @return True if the current user is permitted to edit this form.
     */
    boolean isFormEditable(ContentEntityObject pageOrBlog);
    
    /**
     * Does the form's page or blog post exist.
     * 
     * @param form The form from the database.
     * 
     * @return True if the page or blog post holding the form exists.
     */
    boolean formPageOrBlogPostExists(Form form);

    /**
     * Can view form reports.
     * 
     * @param form The form from the database.
     * 
     * @return True if the current user is permitted to view the reports.
     */
    boolean isReportViewable(Form form);

    /**
     * Can view form reports.
     * 
     * Determined from Confluence page/blog that it was created in.
     * 
     * @param form The form from the database.
     * @param page Confluence page or blog where form resides on.
     * 
     * @return True if the current user is permitted to view the reports.
     */
    boolean isReportViewable(Form form, ContentEntityObject page);

    /**
     * Check a user's page edit permission.
     * 
     * @param page  The page to check the permission on.
     * 
     * @param user  The user to check the permission on.
     * 
     * @return True if the user has permission to edit page.
     */
    boolean userHasPageEditPerm(User user, ContentEntityObject page);
    
    /**
     * True if read-only mode should be enforced.
     * 
     * Disallow actions which modify the data.
     * 
     * @return  True if read-only mode should be enforced.
     */
    boolean isReadOnlyAccessModeEnabled();
}
