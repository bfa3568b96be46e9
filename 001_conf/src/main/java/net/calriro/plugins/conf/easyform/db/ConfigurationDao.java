package net.calriro.plugins.conf.easyform.db;

import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * Single row entity for storing plugin configuration in database.
 */
@Preload
public interface ConfigurationDao extends EasyFormEntity
{
    /**
     * The length is unlimited because the whole configuration is one JSON string in this column.
     */
    @StringLength(StringLength.UNLIMITED)

    String getDescriptor();

    @StringLength(StringLength.UNLIMITED)
    void setDescriptor(String descriptor);
}
