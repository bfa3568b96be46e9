// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** A blog post in a space, found by its posting day and title. */
public class BlogPost extends ContentEntityObject {
    @Override
    public BlogPost copyAsVersion() {
        return copyInto(new BlogPost());
    }
}
