// Stand-in for the host program: licences. Every plug-in licence this host knows of has expired,
// for every user; the host names no product licence of its own.
package stubs;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Set;

public final class HostLicences implements PluginLicenseManager, LicenseHandler {
    private static final PluginLicense EXPIRED = () -> Option.some(LicenseError.EXPIRED);

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.some(EXPIRED);
    }

    @Override
    public Set<String> getProductKeys() {
        return Set.of();
    }

    @Override
    public SingleProductLicenseDetailsView getProductLicenseDetails(String productKey) {
        return null;
    }
}
