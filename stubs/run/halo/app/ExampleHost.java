package run.halo.app;

import java.net.URI;
import java.nio.file.Path;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.BasePlugin;

/**
 * Stand-in for the blogging host: creates the plug-in's components beside the host's beans, starts
 * the plug-in and, once it started, serves its endpoints and the attachments on localhost.
 * Settings (system properties): halo.port (8090), halo.external-url (http://localhost:PORT),
 * halo.attachments (attachments).
 */
public class ExampleHost {

    public static AnnotationConfigApplicationContext context(ExtensionClient extensionClient,
        ExternalUrlSupplier externalUrlSupplier) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(ExtensionClient.class, () -> extensionClient);
        context.registerBean(ReactiveExtensionClient.class,
            () -> new ReactiveExtensionClient(extensionClient));
        context.registerBean(ExternalUrlSupplier.class, () -> externalUrlSupplier);
        // The registry starts empty here, while the host's own already holds its built-in types,
        // such as Post, before any plug-in starts.
        context.registerBean(SchemeManager.class);
        context.scan("run.halo.release");
        context.refresh();
        return context;
    }

    public static RouterFunction<ServerResponse> routes(ApplicationContext context,
        Path attachments) {
        RouterFunction<ServerResponse> routes = RouterFunctions.resources("/upload/**",
            new FileSystemResource(attachments.toAbsolutePath() + "/"));
        for (CustomEndpoint endpoint : context.getBeansOfType(CustomEndpoint.class)
            .values()) {
            GroupVersion groupVersion = endpoint.groupVersion();
            routes = routes.and(RouterFunctions.nest(RequestPredicates.path(
                "/apis/" + groupVersion.group() + "/" + groupVersion.version()),
                endpoint.endpoint()));
        }
        return routes;
    }

    public static DisposableServer serve(RouterFunction<ServerResponse> routes, int port) {
        return HttpServer.create()
            .host("localhost")
            .port(port)
            .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(routes)))
            .bindNow();
    }

    public static void main(String[] args) {
        int port = Integer.getInteger("halo.port", 8090);
        URI externalUrl = URI.create(System.getProperty("halo.external-url",
            "http://localhost:" + port));
        AnnotationConfigApplicationContext context =
            context(new ExtensionClient(), new ExternalUrlSupplier(externalUrl));
        BasePlugin plugin = context.getBean(BasePlugin.class);
        try {
            plugin.start();
        } catch (RuntimeException e) {
            System.err.println("Plug-in not started: " + e.getMessage());
            context.close();
            System.exit(1);
        }
        DisposableServer server = serve(routes(context,
            Path.of(System.getProperty("halo.attachments", "attachments"))), port);
        Runtime.getRuntime()
            .addShutdownHook(new Thread(plugin::stop));
        System.out.println("Plug-in started; serving at http://localhost:" + server.port());
        server.onDispose()
            .block();
    }
}
