package run.halo.app.core.extension.endpoint;

import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import run.halo.app.extension.GroupVersion;

/**
 * Stand-in for the blogging host's endpoint interface: the host serves endpoint() under
 * /apis/{group}/{version}.
 */
public interface CustomEndpoint {

    RouterFunction<ServerResponse> endpoint();

    GroupVersion groupVersion();
}
