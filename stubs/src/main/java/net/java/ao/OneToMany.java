/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An array getter listing the rows of another entity that point back to this one. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OneToMany {
    /** Name of the getter on the other entity that returns this entity; empty = found by type. */
    String reverse() default "";
}
