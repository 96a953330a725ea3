package run.halo.app.infra.utils;

import java.net.URI;
import java.net.URISyntaxException;
import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the blogging host's path helper.
 */
public class PathUtils {

    public static boolean isAbsoluteUri(String uriString) {
        if (StringUtils.isBlank(uriString)) {
            return false;
        }
        try {
            return new URI(uriString).isAbsolute();
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
