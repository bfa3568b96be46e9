/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package com.atlassian.activeobjects.external;

/** Brings a plug-in's data up to a model version. */
public interface ActiveObjectsUpgradeTask {
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
