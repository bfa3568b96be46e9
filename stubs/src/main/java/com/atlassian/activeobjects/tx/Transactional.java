/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package com.atlassian.activeobjects.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Each method of an interface so marked (or a method so marked) runs in a transaction. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Transactional {
}
