package run.halo.appstore.license;

import java.util.Optional;

/**
 * Stand-in for the app store's licence API: the licence code bought for an app, if any.
 */
public interface LicenseManager {

    Optional<String> getLicenseCode(String appId);
}
