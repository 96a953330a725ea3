package run.halo.release;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import run.halo.app.ExampleHost;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.BasePlugin;
import run.halo.appstore.license.Licenses;
import run.halo.release.wx.Media;

class PlatformsReleasePluginTest {

    @AfterEach
    void restoreLicenceAnswer() {
        Licenses.setLicenseManager(appId -> Optional.empty());
    }

    @Test
    void startIsRefusedWithoutLicenceAndStopUnregistersMedia() {
        try (AnnotationConfigApplicationContext context =
                 ExampleHost.context(new ExtensionClient(), new ExternalUrlSupplier(null))) {
            BasePlugin plugin = context.getBean(BasePlugin.class);
            SchemeManager schemeManager = context.getBean(SchemeManager.class);

            assertThatThrownBy(plugin::start).hasMessageContaining("invalid license");
            assertThat(schemeManager.schemes()).isEmpty();

            schemeManager.register(Media.class);
            assertThat(schemeManager.schemes()).extracting("kind")
                .containsExactly("Media");
            plugin.stop();
            assertThat(schemeManager.schemes()).isEmpty();
        }
    }

    @Test
    void licenceCheckRefusesMissingBlankShortAndUnverifiableCodes() {
        Licenses.setLicenseManager(null);
        assertThat(CheckLicense.hasLicensed()).isFalse();
        for (String code : List.of("", "cGF5bG9hZA==-c2lnbg==",
            "cGF5bG9hZA==-c2lnbg==-bm90IGEgY2VydGlmaWNhdGU=")) {
            Licenses.setLicenseManager(appId -> Optional.of(code));
            assertThat(CheckLicense.hasLicensed()).as(code)
                .isFalse();
        }
    }
}
