/*
 * Turns a stored form into the row object shown in the admin forms table. Spring injects the page
 * manager, the submission counter and the user lookup. apply copies the form's own fields,
 * resolves the hosting page or blog post to get a title, counts submissions, and replaces the
 * creator and updater keys with display names. AdminServiceImpl uses it as the mapping function
 * over each form on the requested page.
 */
package net.calriro.plugins.conf.easyform.service.converter;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.function.Function;

import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.service.dto.FormDTO;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormToDTOConverter implements Function<Form, FormDTO> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormToDTOConverter.class);

    private final PageManager pageManager;
    private final SubmissionsService submissionsService;
    private final UsersService usersService;

    public FormToDTOConverter(PageManager pageManager, SubmissionsService submissionsService, UsersService usersService) {
        this.pageManager = pageManager;
        this.submissionsService = submissionsService;
        this.usersService = usersService;
    }

    @Override
    public FormDTO apply(Form form) {

        FormDTO dto = new FormDTO();
        int formId = form.getID();

        dto.setId(formId);
        dto.setName(form.getName());

        // the form may live on a page or a blog post; errors here must not break the whole row
        long pageId = form.getPageId();
        dto.setPageId(pageId);
        try {

            // The title stays null when the id matches neither a page nor a blog post. A page is
            // tried first, so a blog post is looked up only when getPage returns null.
            String pageTitle = null;
            Page page = pageManager.getPage(pageId);
            if (page != null) {
                pageTitle = page.getNameForComparison();
                String pageSpaceKey = page.getSpaceKey();
                dto.setPageSpaceKey(pageSpaceKey);
            } else {
                BlogPost blogPost = pageManager.getBlogPost(pageId);
                if (blogPost != null) {
                    dto.setInBlogPost(true);
                    pageTitle = blogPost.getDisplayTitle();
                    dto.setBlogPostUrlPath(blogPost.getUrlPath());
                }
            }
            dto.setPageTitle(pageTitle);
        } catch (Exception e) {
            LOGGER.error("Error building pageTitle columm for pageId: " + pageId, e);
        }

        dto.setTitle(form.getTitle());
        // There is one count call for each converted form.
        dto.setSubmissions(submissionsService.count(formId));
        dto.setCreated(form.getCreated());
        dto.setUpdated(form.getUpdated());
        dto.setCreatedBy(getUserName(form.getCreatedBy()));
        dto.setUpdatedBy(getUserName(form.getUpdatedBy()));

        return dto;
    }

    /**
     * Prefers the full name and falls back to the username when the full name is blank. Gives
     * "Unknown" when no profile is found for the key.
     */
    private String getUserName(String userKey) {

        UserProfile userProfile = usersService.getUserProfile(userKey);

        if (userProfile == null) return "Unknown";

        String fullName = userProfile.getFullName();
        return StringUtils.isNotBlank(fullName) ? fullName : userProfile.getUsername();
    }

}
