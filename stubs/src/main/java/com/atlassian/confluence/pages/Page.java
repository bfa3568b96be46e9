// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** A page in a space. */
public class Page extends ContentEntityObject {
    @Override
    public Page copyAsVersion() {
        return copyInto(new Page());
    }
}
