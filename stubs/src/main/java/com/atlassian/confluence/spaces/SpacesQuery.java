// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.spaces;

import com.atlassian.user.User;

/** Which spaces to list: those a user may see, sorted by a field. */
public class SpacesQuery {
    private final User user;
    private final String sortBy;

    private SpacesQuery(User user, String sortBy) {
        this.user = user;
        this.sortBy = sortBy;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    public User getUser() {
        return user;
    }

    public String getSortBy() {
        return sortBy;
    }

    public static class Builder {
        private User user;
        private String sortBy;

        public Builder forUser(User user) {
            this.user = user;
            return this;
        }

        public Builder sortBy(String sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(user, sortBy);
        }
    }
}
