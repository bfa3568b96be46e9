package net.calriro.plugins.conf.easyform.db;

import com.atlassian.activeobjects.tx.Transactional;

/**
 * Plugin configuration service.
 */
@Transactional
public interface ConfigurationService
{
    /**
     * Get configuration settings.
     * 
     * @return  Configuration settings.
     */
    Configuration get();

    /**
     * Update configuration settings.
     * 
     * @param configuration  Configuration settings to set.
     */
    void update(Configuration configuration);

    /**
     * Prohibit administrators from deleting submissions?
     * 
     * @return  The prohibit report delete submissions setting.
     */
    boolean isProhibitReportDeleteSubmissions();
}
