// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.content.service;

/** The page service the host hands out; the plug-ins call none of its operations. */
public interface PageService {
}
