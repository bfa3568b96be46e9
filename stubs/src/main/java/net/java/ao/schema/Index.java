/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A (composite) index over the columns of the named accessors. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {
    String name();

    String[] methodNames();
}
