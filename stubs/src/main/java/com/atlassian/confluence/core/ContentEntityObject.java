// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

import com.atlassian.confluence.spaces.Space;

import java.util.Date;

/**
 * A piece of content with a storage-format body. The current version keeps its id; each older
 * version is a copy with an id of its own that points at the current one.
 */
public abstract class ContentEntityObject {
    private long id;
    private String title;
    private String bodyAsString = "";
    private int version = 1;
    private ContentEntityObject latestVersion;
    private Space space;
    private Date creationDate = new Date();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return title;
    }

    /** The name to compare content by: its title. */
    public String getNameForComparison() {
        return title;
    }

    /** The path, under the base URL, that shows this content. */
    public String getUrlPath() {
        return "/pages/" + id;
    }

    /** "current" for the current version, "historical" for an older one. */
    public String getContentStatus() {
        return isLatestVersion() ? "current" : "historical";
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString == null ? "" : bodyAsString;
    }

    public BodyContent getBodyContent() {
        return new BodyContent(bodyAsString);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The current version of this content: itself unless this is an older version. */
    public ContentEntityObject getLatestVersion() {
        return latestVersion == null ? this : latestVersion;
    }

    public void setLatestVersion(ContentEntityObject latestVersion) {
        this.latestVersion = latestVersion;
    }

    public long getLatestVersionId() {
        return getLatestVersion().getId();
    }

    public boolean isLatestVersion() {
        return latestVersion == null;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /** A detached copy of the current state, to keep as an older version. */
    public abstract ContentEntityObject copyAsVersion();

    protected <T extends ContentEntityObject> T copyInto(T copy) {
        copy.setTitle(title);
        copy.setBodyAsString(bodyAsString);
        copy.setVersion(version);
        copy.setSpace(space);
        copy.setCreationDate(creationDate);
        copy.setLatestVersion(this);
        return copy;
    }
}
