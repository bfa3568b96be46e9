/*
 * A row holder that is only written: each setter fills one field and there are no getters, so the
 * values are read only by code that serialises the object field by field, such as the Gson reply
 * EasyFormAdminDataTableDTO carries in its data list.
 */
package net.calriro.plugins.conf.easyform.service.dto;

/**
 * One row of the admin forms table: the form, the page or blog post it lives on, its submission
 * count and who created and last updated it.
 */
public class FormDTO {

    private int id;
    private String name;
    private long pageId;
    private String pageSpaceKey;
    /**
     * inBlogPost and blogPostUrlPath describe where the form lives when that is a blog post rather
     * than a page.
     */
    private boolean inBlogPost;
    private String blogPostUrlPath;
    private String pageTitle;
    private String title;
    private int submissions;
    /**
     * created and updated are stored as the long values the caller passes; this class does no date
     * formatting, and the reply sends dateTimeFormat alongside the rows.
     */
    private long created;
    private long updated;
    private String createdBy;
    private String updatedBy;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public void setPageSpaceKey(String pageSpaceKey) {
        this.pageSpaceKey = pageSpaceKey;
    }

    public void setInBlogPost(boolean inBlogPost) {
        this.inBlogPost = inBlogPost;
    }

    public void setBlogPostUrlPath(String blogPostUrlPath) {
        this.blogPostUrlPath = blogPostUrlPath;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubmissions(int submissions) {
        this.submissions = submissions;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
