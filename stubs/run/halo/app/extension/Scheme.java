package run.halo.app.extension;

/**
 * Stand-in for the blogging host's scheme: an extension type with the names its {@link GVK} gives.
 */
public record Scheme(Class<? extends AbstractExtension> type, String group, String version,
                     String kind, String plural, String singular) {

    public static Scheme buildFromType(Class<? extends AbstractExtension> type) {
        GVK gvk = type.getAnnotation(GVK.class);
        return new Scheme(type, gvk.group(), gvk.version(), gvk.kind(), gvk.plural(),
            gvk.singular());
    }
}
