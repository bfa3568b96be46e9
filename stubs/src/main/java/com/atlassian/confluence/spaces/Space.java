// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.spaces;

/** A space: a key and a name. */
public class Space {
    private final String key;
    private final String name;

    public Space(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayTitle() {
        return name;
    }
}
