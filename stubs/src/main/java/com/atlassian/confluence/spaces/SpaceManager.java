// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ListBuilder;

public interface SpaceManager {
    ListBuilder<Space> getSpaces(SpacesQuery query);
}
