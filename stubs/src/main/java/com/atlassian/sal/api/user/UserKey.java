// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.user;

import java.util.Objects;

/** The lasting key of a user, apart from the login name. */
public final class UserKey {
    private final String stringValue;

    public UserKey(String stringValue) {
        this.stringValue = Objects.requireNonNull(stringValue, "user key");
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && ((UserKey) other).stringValue.equals(stringValue);
    }

    @Override
    public int hashCode() {
        return stringValue.hashCode();
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
