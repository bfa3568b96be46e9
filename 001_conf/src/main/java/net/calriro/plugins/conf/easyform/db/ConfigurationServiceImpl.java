package net.calriro.plugins.conf.easyform.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import net.java.ao.DBParam;
import net.java.ao.Preload;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin configuration service implementation.
 */
@Preload
public class ConfigurationServiceImpl implements ConfigurationService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationServiceImpl.class);
    private final ActiveObjects ao;

    /**
     * Constructor.
     *
     * @param ao The active objects service.
     */
    public ConfigurationServiceImpl(ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    /**
     * Get configuration settings.
     * 
     * @return Configuration settings.
     */
    @Override
    public Configuration get()
    {
        // Each call reads the row and parses the JSON again. On an empty table the first call also
        // inserts the default row.
        return Configuration.fromDescriptor(getOrCreate().getDescriptor());
    }

    /**
     * Update configuration settings.
     * 
     * @param configuration Configuration settings to set.
     */
    @Override
    public void update(Configuration configuration)
    {
        ConfigurationDao configurationDao = getOrCreate();
        // The updated timestamp and the new descriptor are written together by the single save
        // below.
        EasyFormEntities.updated(configurationDao);

        configurationDao.setDescriptor(configuration.toDescriptor());
        configurationDao.save();
    }

    /**
     * Prohibit administrators from deleting submissions?
     * 
     * @return The prohibit report delete submissions setting.
     */
    @Override
    public boolean isProhibitReportDeleteSubmissions()
    {
        return get().isProhibitReportDeleteSubmissions();
    }

    /**
     * Create default configuration settings.
     * 
     * @return Default configuration settings database entity.
     */
    private ConfigurationDao create()
    {
        DBParam[] params = EasyFormEntities.createdParams();
        // CREATED and UPDATED are passed at insert because both columns are NotNull.
        ConfigurationDao configurationDao = ao.create(ConfigurationDao.class, params);

        // default configuration created afterwards, allows initialisation to be a single path
        configurationDao.setDescriptor(new Configuration().toDescriptor());
        configurationDao.save();
        
        return configurationDao;
    }

    /**
     * Get or create the configuration settings.
     * 
     * @return The configuration settings database entity.
     */
    private ConfigurationDao getOrCreate()
    {
        // pick the first one or insert a new configuration
        Query query = Query.select();
        // The query has no ordering, so the first row is whatever the database returns.
        ConfigurationDao[] configurations = ao.find(ConfigurationDao.class, query);
        // Extra rows are left in place. Only a warning is logged, and later reads and updates all
        // use configurations[0].
        if (configurations.length > 1) {
            LOGGER.warn("More than one ConfigurationDao entity found, using the first.  Found {}",
                configurations.length);
        }

        // put an empty configuration in, if we didn't start with one
        return configurations.length == 0 ? create() : configurations[0];
    }
}
