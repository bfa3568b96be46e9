/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package com.atlassian.sal.api.transaction;

/** Work run inside a transaction. */
@FunctionalInterface
public interface TransactionCallback<T> {
    T doInTransaction();
}
