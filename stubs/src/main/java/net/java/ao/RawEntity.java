/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package net.java.ao;

/** An entity row; K is the type of its primary key. */
public interface RawEntity<K> {
    /** Writes the values set since the last save to the row. */
    void save();
}
