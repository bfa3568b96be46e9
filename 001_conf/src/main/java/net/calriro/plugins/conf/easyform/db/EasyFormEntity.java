/*
 * Base ActiveObjects entity giving every table non-null CREATED and UPDATED long columns, which
 * EasyFormEntities fills with millisecond timestamps.
 */
package net.calriro.plugins.conf.easyform.db;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

/** Base database table entity. */
public interface EasyFormEntity extends Entity
{
    /**
     * Is mandatory.
     */
    @NotNull
    long getCreated();

    @NotNull
    void setCreated(long created);

    @NotNull
    long getUpdated();

    @NotNull
    void setUpdated(long updated);
}
