package run.halo.app.extension;

/**
 * Stand-in for the blogging host's API group and version.
 */
public record GroupVersion(String group, String version) {

    public static GroupVersion parseAPIVersion(String apiVersion) {
        int slash = apiVersion.indexOf('/');
        return new GroupVersion(apiVersion.substring(0, slash), apiVersion.substring(slash + 1));
    }
}
