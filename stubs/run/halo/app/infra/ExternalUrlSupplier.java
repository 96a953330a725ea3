package run.halo.app.infra;

import java.net.URI;

/**
 * Stand-in for the blogging host's external URL setting; the raw URL is null when it is unset.
 */
public class ExternalUrlSupplier {

    private final URI raw;

    public ExternalUrlSupplier(URI raw) {
        this.raw = raw;
    }

    public URI getRaw() {
        return raw;
    }
}
