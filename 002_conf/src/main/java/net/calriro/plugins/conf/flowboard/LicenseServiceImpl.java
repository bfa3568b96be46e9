/*
 * Works out whether the app's license holds and turns the result into page markup. getLicenseInfo
 * builds a status string from the app license, the host's Data Center flag and a grace-period
 * check against the current time. getLicenseState then maps that string onto LicenseState. Both
 * public paths run this pair on each call, keeping no state between calls. The two marker
 * constants stand for the valid cases, and any other string counts as unlicensed and doubles as
 * the message shown to the user.
 */
package net.calriro.plugins.conf.flowboard;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceImpl implements LicenseService
{
	/**
	 * Constant used to indicate valid license
	 */
	private final static String LICENSED_INFO = "";

	/**
	 * Constant used to indicate valid license in DC grace period
	 */
	private final static String LICENSED_INFO_DC_GRACE_PERIOD = "dc-grace";

	private final Logger log = LoggerFactory.getLogger(getClass());
	private final PluginLicenseManager licenseManager;
	private final LicenseHandler licenseHandler;
	private final UsersService usersService;
	private final FormatSettingsManager formatSettingsManager;

	public LicenseServiceImpl(PluginLicenseManager licenseManager, LicenseHandler licenseHandler, UsersService usersService, FormatSettingsManager formatSettingsManager) {
		this.licenseManager = licenseManager;
		this.licenseHandler = licenseHandler;
		this.usersService = usersService;
		this.formatSettingsManager = formatSettingsManager;
	}

	/**
	 * A Data Center host still inside its grace period counts as licensed here even though its app
	 * license reports an error.
	 */
	public boolean isLicensed() {
		LicenseState state = getLicenseState(getLicenseInfo());
		boolean isLicensed = state == LicenseState.LICENSED || state == LicenseState.LICENSED_DC_GRACE_PERIOD;
		return isLicensed;
	}

	/**
	 * Markup depends on state. In the grace period, admins get the grace template and everyone
	 * else gets LICENSED_INFO. When unlicensed, the status text is wrapped in the license-message
	 * template. When licensed, the status string itself is returned.
	 */
	public String renderLicenseInfo() {

		String info = getLicenseInfo();

		LicenseState state = getLicenseState(info);

		// Show the message about DC grace period only if the user is an admin
		switch (state){
			case LICENSED_DC_GRACE_PERIOD:
				return usersService.isCurrentUserAdmin() ? renderDCLicenseMessage() : LICENSED_INFO;

			case UNLICENSED:
				return renderLicenseMessage(info);

			default:
				return info;
		}

	}

	/**
	 * An override wins first, and a license without an error yields LICENSED_INFO. On a Data
	 * Center host within the grace period, edition and type mismatches count as licensed. If
	 * nothing was appended there, the grace marker is returned. Otherwise the error name, plus a
	 * Data Center hint, is appended.
	 */
	private String getLicenseInfo() {
		String override = getLicenseInfoOverride();
		if (override != null) return override;

		String info = LICENSED_INFO;
		if (licenseManager.getLicense().isDefined()) {
			Option<PluginLicense> pluginLicenseOption = licenseManager.getLicense();
			PluginLicense pluginLicense = pluginLicenseOption.get();
			if (pluginLicenseOption.isDefined()) {
				if (!pluginLicense.getError().isDefined()) return LICENSED_INFO;

				LicenseError licenseError = pluginLicense.getError().get();

				// Extend/modify messages if we are on Data Center and still in the grace period
				boolean confluenceHostServerIsDataCenter = isConfluenceHostServerDataCenter();

				// In grace period
				if (confluenceHostServerIsDataCenter && isInDCGracePeriod()) {

					switch (licenseError){
						case EDITION_MISMATCH:
						case TYPE_MISMATCH:
							return LICENSED_INFO;
						case VERSION_MISMATCH:
							info += "<br>This is a newer version of the app than is licensed. Please renew this amazing app!<b><br/>";
						case USER_MISMATCH:
							info += "<br>The maximum number of users for this license has been exceeded, please upgrade the app license to match your server license.<b><br/>";
							break;
					}

					// Holds only when the error switch appended no text, for example for an error
					// kind it does not list, so the caller gets the grace state rather than an
					// error message.
					if (info.length() == 0) {
						return LICENSED_INFO_DC_GRACE_PERIOD;
					}
				}

				// Any text appended here makes the string differ from both markers, so
				// getLicenseState reads it as UNLICENSED and renderLicenseMessage shows it as
				// HTML.
				info += "<br><b>[Admin Info] The error is: license " + licenseError.name() + "</b>";
				if (confluenceHostServerIsDataCenter) {
					info += "<br/>[Admin Info] <span style=\"color:#FF5630\">DataCenter Confluence</span>: You may need to update the app license to DataCenter.<br/>";
				}
			}
		} else {
			// With no license at all, the NOT_FOUND note is added only for admins.
			if (usersService.isCurrentUserAdmin()) {
				info = info + "<br><b>[Admin Info] The error is: license NOT_FOUND</b>";
			}
		}

		return info;
	}

	/**
	 * Translate a "dumb" license string into an instance of the enum
	 * @param licenseInfo a magic license string used to indicate license status
	 * @return an enum instance for the provided string
	 */
	private LicenseState getLicenseState(String licenseInfo) {
		// Matching is exact, so a marker with any extra text, such as an admin note, becomes
		// UNLICENSED.
		switch (licenseInfo) {
			case LICENSED_INFO:
				return LicenseState.LICENSED;
			case LICENSED_INFO_DC_GRACE_PERIOD:
				return LicenseState.LICENSED_DC_GRACE_PERIOD;
			default:
				return LicenseState.UNLICENSED;
		}
	}

	// Used for debugging and testing
	private String getLicenseInfoOverride() {
		try {
			// A malformed base URL is logged and treated as no override, so the real license is
			// used.
			URL baseUrl = new URL(GeneralUtil.getGlobalSettings().getBaseUrl());
			String host = baseUrl.getHost();
			// Only honoured on local or testing hosts
			if (host.equals("localhost") || host.endsWith(".local") || host.endsWith(".devhost.example")) {
				// If the property is unset this is null and getLicenseInfo computes the real
				// status. When it is set, its value is used verbatim, so "dc-grace" forces the
				// grace state and any other non-marker text forces UNLICENSED.
				return System.getProperty("artemis.license.info");
			}
		} catch (MalformedURLException e) {
			log.error("Failure getting license info override", e);
		}
		return null;
	}

	private String renderLicenseMessage(String details) {
		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		// A null message is swapped for LICENSED_INFO so the template always receives a value.
		context.put("infoWithHtml", details == null ? LICENSED_INFO : details);
		return VelocityUtils.getRenderedTemplate("views/flowboard-license-message.vm", context);
	}

	/**
	 * The end date is formatted with the date format from Confluence's format settings, the same
	 * one used when logging the grace check.
	 */
	public String renderDCLicenseMessage() {
		Map<String, Object> context = MacroUtils.defaultVelocityContext();

		context.put("dcGraceEndDate", getDCGraceDateString());
		return VelocityUtils.getRenderedTemplate("views/flowboard-license-grace.vm", context);
	}

	private boolean isInDCGracePeriod() {
		Date graceDate = getDCGraceDate();
		Date compareDate = getDCLicenseComparisonDate();
		// True only while the grace date lies strictly after the current moment.
		if (graceDate.compareTo(compareDate) > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
			log.info("Grace date of is after current date " + sdf.format(compareDate) + "");
			return true;
		}

		log.info("Is DataCenter and beyond grace period, DC license is required");
		return false;
	}

	private Date getDCGraceDate() {
		// 1 June 2020
		Calendar graceCal = Calendar.getInstance();
		// Calendar.getInstance starts at the current time in the default time zone, and this set
		// call changes only year, month and day. The hour, minute and second are therefore those
		// of the moment of the call.
		graceCal.set(2020, Calendar.JUNE, 1);
		return graceCal.getTime();
	}

	private String getDCGraceDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
		return sdf.format(getDCGraceDate());
	}

	private Date getDCLicenseComparisonDate() {
		Date now = new java.util.Date();
		return now;
	}

	private boolean isConfluenceHostServerDataCenter() {
		// True only when the "conf" product key is present, its license details exist and its
		// "conf.DataCenter" property equals "true" ignoring case. A missing property gives false.
		Set<String> productKeys = licenseHandler.getProductKeys();
		if (productKeys.contains("conf")) {
			SingleProductLicenseDetailsView details = licenseHandler.getProductLicenseDetails("conf");
			if (details == null) return false;
			String isHostDCStr = details.getProperty("conf.DataCenter");
			return "true".equalsIgnoreCase(isHostDCStr);
		}
		return false;
	}

	private String getDateFormat() {
		return formatSettingsManager.getDateFormat();
	}

	private enum LicenseState {
		LICENSED,
		LICENSED_DC_GRACE_PERIOD,
		UNLICENSED
	}
}
