/*
 * get and update treat the configuration table as holding one row, which is created on demand.
 * When no license is held, get returns the unlicensed defaults without touching the database, and
 * update does nothing. Otherwise get parses the stored descriptor. update stamps the updated time
 * and then overwrites the descriptor with the given configuration's JSON.
 */
package net.calriro.plugins.conf.flowboard.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import net.calriro.plugins.conf.flowboard.LicenseService;
import net.java.ao.Preload;
import net.java.ao.Query;

@Preload
public class ConfigurationServiceImpl implements ConfigurationService {
	private final ActiveObjects ao;
	private final LicenseService licenseService;

	public ConfigurationServiceImpl(ActiveObjects ao, LicenseService licenseService) {
		this.ao = Preconditions.checkNotNull(ao);
		this.licenseService = licenseService;
	}

	@Override
	public Configuration get() {
		if (!licenseService.isLicensed()) {
			return Configuration.unlicensed();
		}

		// On an empty table this read inserts and saves a default row first, so get can cause a
		// write.
		return Configuration.fromDescriptor(getOrCreate().getDescriptor());
	}

	@Override
	public void update(Configuration configuration) {
        if (!licenseService.isLicensed()) {
            return;
        }

		ConfigurationDao dao = getOrCreate();
		FlowBoardEntities.updated(dao);

		dao.setDescriptor(configuration.toDescriptor());
		dao.save();
	}

	private ConfigurationDao create() {
		ConfigurationDao dao = ao.create(ConfigurationDao.class, FlowBoardEntities.createdParams());
		// A new row starts with the licensed defaults, not the caller's values.
		dao.setDescriptor(Configuration.createDescriptor());
		dao.save();
		return dao;
	}

	private ConfigurationDao getOrCreate() {
		Query query = Query.select();

		ConfigurationDao[] results = ao.find(ConfigurationDao.class, query);
		// The select has no ordering, so if several rows exist, which one is used is left to the
		// database.
		return results.length == 0 ? create() : results[0];
	}
}
