// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

/** A save context made through its builder. */
public class DefaultSaveContext implements SaveContext {
    private final boolean suppressNotifications;
    private final boolean suppressEvents;
    private final boolean updateLastModifier;

    private DefaultSaveContext(boolean suppressNotifications, boolean suppressEvents, boolean updateLastModifier) {
        this.suppressNotifications = suppressNotifications;
        this.suppressEvents = suppressEvents;
        this.updateLastModifier = updateLastModifier;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    @Override
    public boolean isSuppressEvents() {
        return suppressEvents;
    }

    @Override
    public boolean isUpdateLastModifier() {
        return updateLastModifier;
    }

    public static class Builder {
        private boolean suppressNotifications;
        private boolean suppressEvents;
        private boolean updateLastModifier = true;

        public Builder suppressNotifications(boolean value) {
            suppressNotifications = value;
            return this;
        }

        public Builder suppressEvents(boolean value) {
            suppressEvents = value;
            return this;
        }

        public Builder updateLastModifier(boolean value) {
            updateLastModifier = value;
            return this;
        }

        public DefaultSaveContext build() {
            return new DefaultSaveContext(suppressNotifications, suppressEvents, updateLastModifier);
        }
    }
}
