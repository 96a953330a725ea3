package run.halo.app.extension;

import reactor.core.publisher.Mono;

/**
 * Stand-in for the blogging host's reactive extension client over the same in-memory store. A
 * fetch is lazy: each subscription reads the store anew.
 */
public class ReactiveExtensionClient {

    private final ExtensionClient client;

    public ReactiveExtensionClient(ExtensionClient client) {
        this.client = client;
    }

    public <E extends AbstractExtension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.defer(() -> Mono.justOrEmpty(client.fetch(type, name)));
    }
}
