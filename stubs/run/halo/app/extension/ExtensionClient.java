package run.halo.app.extension;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Stand-in for the blogging host's extension client: an in-memory store that keeps and hands out
 * copies, so a change reaches the store only through create or update.
 */
public class ExtensionClient {

    private final Map<String, AbstractExtension> store = new ConcurrentHashMap<>();

    public <E extends AbstractExtension> Optional<E> fetch(Class<E> type, String name) {
        return Optional.ofNullable(store.get(key(type, name)))
            .map(type::cast)
            .map(JsonUtils::deepCopy);
    }

    public <E extends AbstractExtension> void create(E extension) {
        String key = key(extension.getClass(), extension.getMetadata()
            .getName());
        if (store.putIfAbsent(key, JsonUtils.deepCopy(extension)) != null) {
            throw new IllegalStateException("Extension already exists: " + key);
        }
    }

    /**
     * Overwrites whatever is stored under the name, while Halo's client compares metadata.version
     * and rejects an update made from a stale copy.
     */
    public <E extends AbstractExtension> void update(E extension) {
        store.put(key(extension.getClass(), extension.getMetadata()
            .getName()), JsonUtils.deepCopy(extension));
    }

    public <E extends AbstractExtension> void delete(E extension) {
        store.remove(key(extension.getClass(), extension.getMetadata()
            .getName()));
    }

    private static String key(Class<?> type, String name) {
        return type.getName() + "/" + name;
    }
}
