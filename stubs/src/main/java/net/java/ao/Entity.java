/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package net.java.ao;

/** An entity with an auto-increment integer primary key ID. */
public interface Entity extends RawEntity<Integer> {
    int getID();
}
