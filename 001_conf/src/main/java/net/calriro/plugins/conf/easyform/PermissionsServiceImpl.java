package net.calriro.plugins.conf.easyform;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;

import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.users.UsersService;

/**
 * Permissions service implementation.
 */
public class PermissionsServiceImpl implements PermissionsService
{
    private final UsersService usersService;
    protected final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final AccessModeCompatService accessModeCompatService;

    /**
     * Constructor.
     * 
     * @param usersService      Users service.
     * 
     * @param pageManager       Confluence page manager.
     * 
     * @param permissionManager Confluence permission manager.
     * 
     * @param accessModeCompatService Access mode service.
     */
    public PermissionsServiceImpl(UsersService usersService, PageManager pageManager,
        PermissionManager permissionManager, AccessModeCompatService accessModeCompatService)
    {
        this.usersService = usersService;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.accessModeCompatService = accessModeCompatService;
    }

    /**
     * Can view form.
     * 
     * Determined from Confluence page/blog that it was created in.
     * 
     * @param form The form from the database.
     * 
     * @return True if the current user is permitted to view this form.
     */
    @Override
	public boolean isFormViewable(Form form)
    {
        User user = usersService.getUser();

        // check page/blog view permission. form view is determined from page it was created in
        long pageIdWithForm = form.getPageId();
        ContentEntityObject contentEntityObject = pageManager.getPage(pageIdWithForm);

        // A form's page id may name a page or a blog post. The page lookup is tried first, and the
        // blog post only when no page has that id.
        if (contentEntityObject == null)
        {
            // try a blog instead
            contentEntityObject = pageManager.getBlogPost(pageIdWithForm);
        }
        // A missing page or blog post gives false rather than a permission check on null.
        return contentEntityObject != null &&
            permissionManager.hasPermission(user, Permission.VIEW, contentEntityObject);
    }

    /**
     * Can edit form.
     * 
     * Determined from Confluence page/blog that it was created in.
     * 
     * @param form The form from the database.
     * 
     * @return True if the current user is permitted to edit this form.
     */
    @Override
	public boolean isFormEditable(Form form)
    {
        long pageIdWithForm = form.getPageId();
        ContentEntityObject contentEntityObject = pageManager.getPage(pageIdWithForm);

        if (contentEntityObject == null)
        {
            // try a blog instead
            contentEntityObject = pageManager.getBlogPost(pageIdWithForm);
        }
        // contentEntityObject may still be null here. The overload then returns false through
        // userHasPageEditPerm.
        return isFormEditable(contentEntityObject);
    }

    /**
     * Can edit form.
     * 
     * Determined from Confluence page/blog that it was created in.
     * 
     * @param pageOrBlog Confluence page or blog where form resides on.
     * 
     * @return True if the current user is permitted to edit this form.
     */
    @Override
	public boolean isFormEditable(ContentEntityObject pageOrBlog)
    {
        // Editing needs both page EDIT permission and read-only mode being off. Either one alone
        // blocks it.
        return userHasPageEditPerm(usersService.getUser(), pageOrBlog) && !isReadOnlyAccessModeEnabled();
    }
    /**
     * Does the form's page or blog exist.
     * 
     * @param form The form from the database.
     * 
     * @return True if the page or blog post holding the form exists.
     */
	@Override
	public boolean formPageOrBlogPostExists(Form form) {
		
		long pageIdWithForm = form.getPageId();
        ContentEntityObject contentEntityObject = pageManager.getPage(pageIdWithForm);
        if (contentEntityObject == null)
        {
            // try a blog instead
            contentEntityObject = pageManager.getBlogPost(pageIdWithForm);
        }
        // This only checks that the page exists. No permission is checked, so callers still need
        // one of the view or edit checks.
        return contentEntityObject != null;
	}
	
    /**
     * Can view form reports.
     * 
     * @param form The form from the database.
     * 
     * @return True if the current user is permitted to view the reports.
     */
    @Override
	public boolean isReportViewable(Form form)
    {
        long formPageId = form.getPageId();
        ContentEntityObject page = pageManager.getPage(formPageId);

        if (page == null)
        {
            // try a blog instead
            page = pageManager.getBlogPost(formPageId);
        }

        // page may be null here. An unrestricted form can still report to logged-in users even
        // when its page is gone.
        return isReportViewable(form, page);
    }

    /**
     * Can view form reports.
     * 
     * Determined from Confluence page/blog that it was created in.
     * 
     * @param form  The form from the database.
     * 
     * @param page  Confluence page or blog where form resides on.
     * 
     * @return True if the current user is permitted to view the reports.
     */
    @Override
	public boolean isReportViewable(Form form, ContentEntityObject page)
    {
        // && binds tighter than ||. Reports are viewable when the form is unrestricted and the
        // user is logged in, or when the user can edit the page. Anonymous users therefore always
        // need edit permission, and a null page only fails the second branch.
        return form.getReportsUnrestricted() && !usersService.isCurrentUserAnonymous() ||
            userHasPageEditPerm(usersService.getUser(), page);
    }

    /**
     * Check a user's page edit permission.
     * 
     * @param page  The page to check the permission on.
     * 
     * @param user  The user to check the permission on.
     * 
     * @return True if the user has permission to edit page.
     */
    @Override
	public boolean userHasPageEditPerm(User user, ContentEntityObject page)
    {
        // A null page always gives false, so callers can pass an unresolved lookup straight in.
        return page != null && permissionManager.hasPermission(user, Permission.EDIT, page);
    }

    /**
     * True if read-only mode should be enforced.
     *
     * Disallow actions which modify the data.
     *
     * @return  True if read-only mode should be enforced.
     */
    @Override
	public boolean isReadOnlyAccessModeEnabled()
    {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }
}
