package run.halo.app.extension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the blogging host's scheme registry.
 */
public class SchemeManager {

    private final List<Scheme> schemes = new CopyOnWriteArrayList<>();

    public void register(Class<? extends AbstractExtension> type) {
        schemes.add(Scheme.buildFromType(type));
    }

    public void unregister(Scheme scheme) {
        schemes.remove(scheme);
    }

    public List<Scheme> schemes() {
        return List.copyOf(schemes);
    }
}
