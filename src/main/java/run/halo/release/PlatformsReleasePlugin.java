/*
 * Plugin entry point that refuses to start without a valid license. Once licensed it registers the
 * Media extension type with the scheme manager, and stop removes that registration.
 */
package run.halo.release;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.release.wx.Media;

@Component
public class PlatformsReleasePlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public PlatformsReleasePlugin(SchemeManager schemeManager) {
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        if (!CheckLicense.hasLicensed()) {
            // Throwing here aborts startup before Media is registered.
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }

        schemeManager.register(Media.class);
    }

    @Override
    public void stop() {
        schemeManager.unregister(Scheme.buildFromType(Media.class));
    }
}
