// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;

import java.util.Calendar;

public interface PageManager {
    /** The page of that id, or null. */
    Page getPage(long id);

    /** The current page of that title in the space, or null. */
    Page getPage(String spaceKey, String title);

    BlogPost getBlogPost(long id);

    /** The blog post of that title posted on the day of the calendar, or null. */
    BlogPost getBlogPost(String spaceKey, String title, Calendar day);

    void saveContentEntity(ContentEntityObject entity, SaveContext saveContext);
}
