package net.calriro.plugins.conf.flowboard;

/**
 * Make license checks throughout plugin
 * to determine if it's licensed
 */
public interface LicenseService {

  /** check if a license for the plugin exists And if it's valid or not */
  boolean isLicensed();

  /** Render a message for the view telling the user about the license state */
  String renderLicenseInfo();

}
