/*
 * Reads and replaces the stored configuration, with each call run in a transaction.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface ConfigurationService {
	Configuration get();
	void update(Configuration configuration);
}
