package run.halo.appstore.license;

import java.util.Optional;

/**
 * Stand-in for the app store's licence API. It answers that no licence was bought; only a test's
 * own call to setLicenseManager gives another answer.
 */
public class Licenses {

    private static LicenseManager licenseManager = appId -> Optional.empty();

    public static LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public static void setLicenseManager(LicenseManager manager) {
        licenseManager = manager;
    }
}
