package net.calriro.plugins.conf.easyform.db;

import java.util.Date;

import net.java.ao.DBParam;

/**
 * Helper methods for database entities.
 */
public final class EasyFormEntities
{
    /**
     * Constructor - prevent instantiation.
     */
    private EasyFormEntities()
    {
    }

    /**
     * Database series initialisation helper.
     * 
     * @return Common database entity creation parameters.
     */
    public static DBParam[] createdParams()
    {
        Date now = new Date();
        // Both columns get the same instant in epoch milliseconds, so a new row starts with
        // CREATED equal to UPDATED.
        return new DBParam[] { new DBParam("CREATED", now.getTime()), new DBParam("UPDATED", now.getTime()) };
    }

    /**
     * Set the updated time.
     * 
     * @param entity Database table entity.
     */
    public static void updated(EasyFormEntity entity)
    {
        Date now = new Date();
        // This only sets the field. The caller must still call save() for it to persist.
        entity.setUpdated(now.getTime());
    }
}
