package run.halo.release.endpoint;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;
import reactor.netty.DisposableServer;
import run.halo.app.ExampleHost;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.release.wx.Media;
import wechat.WechatApiServer;

/**
 * The plug-in's routes as the example host serves them, behind the licence check, with the
 * WeChat stand-in and an attachments folder.
 */
class PostReleaseEndpointTest {

    private static final String API = "/apis/platforms.release.halo.run/v1alpha1/release";

    /** A 4x4 lossless WebP image. */
    private static final String WEBP = "UklGRhwAAABXRUJQVlA4TA8AAAAvA8AAAAcQ/Y/+ByKi/wEA";

    @TempDir
    static Path attachments;

    static WechatApiServer wechat;

    static ExtensionClient store = new ExtensionClient();

    static AnnotationConfigApplicationContext context;

    static DisposableServer host;

    static String haloUrl;

    static WebTestClient client;

    @BeforeAll
    static void startHostAndWechat() throws IOException {
        wechat = new WechatApiServer(0, "wx-app", "wx-secret");
        System.setProperty("wechat.api.base-url", wechat.baseUrl());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        haloUrl = "http://localhost:" + port;
        context = ExampleHost.context(store, new ExternalUrlSupplier(URI.create(haloUrl + "/")));
        host = ExampleHost.serve(ExampleHost.routes(context, attachments), port);
        client = WebTestClient.bindToServer()
            .baseUrl(haloUrl + API)
            .build();
        for (String name : new String[] {"cover.png", "inline.png", "preview.png", "封面.png",
            "cover(1).png", "cover.svg"}) {
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png",
                attachments.resolve(name)
                    .toFile());
        }
        Files.write(attachments.resolve("cover.webp"), Base64.getDecoder()
            .decode(WEBP));
        Files.write(attachments.resolve("sound.mp3"), new byte[] {1, 2, 3});
    }

    @AfterAll
    static void stop() {
        host.disposeNow();
        context.close();
        wechat.stop();
    }

    @Test
    void externalUrlIsReturnedOr400WhenUnset() {
        client.get()
            .uri("/externalUrl")
            .exchange()
            .expectStatus()
            .isOk()
            .expectBody(String.class)
            .isEqualTo(haloUrl + "/");
        try (AnnotationConfigApplicationContext unset =
                 ExampleHost.context(store, new ExternalUrlSupplier(null))) {
            WebTestClient.bindToRouterFunction(ExampleHost.routes(unset, attachments))
                .build()
                .get()
                .uri(API + "/externalUrl")
                .exchange()
                .expectStatus()
                .isBadRequest()
                .expectBody()
                .jsonPath("$.error")
                .isNotEmpty();
        }
    }

    @Test
    void validAccountAsksWechatForToken() {
        store.fetch(ConfigMap.class, "plugin-platforms-sync-configmap")
            .ifPresent(store::delete);
        client.get()
            .uri("/validAccount")
            .exchange()
            .expectBody(Boolean.class)
            .isEqualTo(false);

        saveAccount("wx-secret");
        client.get()
            .uri("/validAccount")
            .exchange()
            .expectStatus()
            .isOk()
            .expectBody(Boolean.class)
            .isEqualTo(true);

        saveAccount("wrong-secret");
        client.get()
            .uri("/validAccount")
            .exchange()
            .expectStatus()
            .isBadRequest()
            .expectBody()
            .jsonPath("$.error")
            .isNotEmpty();
    }

    @Test
    void htmlContentAppliesPatchRewritesImagesAndInlinesStyles() {
        savePost("preview", "/upload/cover.png", "<p>Old text</p>\n"
            + "<img src=\"/upload/preview.png\">\n<img src=\"https://example.com/a.png\">");
        Snapshot release = snapshot("preview-release", """
            [{"type": "CHANGE", "source": {"position": 0, "lines": ["<p>Old text</p>"]},
              "target": {"position": 0, "lines": ["<p>Released text</p>"]}}]""");
        store.create(release);
        Post post = store.fetch(Post.class, "preview")
            .orElseThrow();
        post.getSpec()
            .setReleaseSnapshot("preview-release");
        store.update(post);

        String html = client.get()
            .uri("/htmlContent?postId=preview")
            .exchange()
            .expectStatus()
            .isOk()
            .expectBody(String.class)
            .returnResult()
            .getResponseBody();

        assertThat(html).contains("Released text")
            .doesNotContain("Old text")
            .contains("src=\"" + haloUrl + "/upload/preview.png\"")
            .contains("src=\"https://example.com/a.png\"")
            .contains("<p style=\"margin: 0 0 16px;\">")
            .contains("max-width: 100%;");
        client.get()
            .uri("/htmlContent?postId=missing")
            .exchange()
            .expectStatus()
            .isBadRequest();
    }

    @Test
    void syncAddsDraftThenUpdatesIt() {
        saveAccount("wx-secret");
        savePost("post-1", "/upload/cover.png", "<p>Hello</p><img src=\"/upload/inline.png\">"
            + "<audio src=\"/upload/sound.mp3\"></audio>");
        int materials = wechat.materials.size();

        sync("post-1");

        assertThat(syncStatus("post-1")).isEqualTo("同步上传文章成功");
        assertThat(wechat.materials).hasSize(materials + 3);
        assertThat(wechat.materials.get(store.fetch(Media.class, haloUrl + "/upload/sound.mp3")
            .orElseThrow()
            .getSpec()
            .getId())
            .type()).isEqualTo("voice");
        String draftId = store.fetch(Media.class, "post-1")
            .orElseThrow()
            .getSpec()
            .getId();
        Media inline = store.fetch(Media.class, haloUrl + "/upload/inline.png")
            .orElseThrow();
        assertThat(wechat.drafts.get(draftId)
            .getJSONObject(0)
            .getString("content"))
            .contains("src=\"" + inline.getSpec()
                .getValue() + "\"")
            .contains("<audio src=\"" + store.fetch(Media.class, haloUrl + "/upload/sound.mp3")
                .orElseThrow()
                .getSpec()
                .getId() + "\">")
            .contains("<p style=\"margin: 0 0 16px;\">Hello</p>");
        Media cover = store.fetch(Media.class, haloUrl + "/upload/cover.png")
            .orElseThrow();
        assertThat(wechat.drafts.get(draftId)
            .getJSONObject(0)
            .getString("thumb_media_id")).isEqualTo(cover.getSpec()
            .getId());

        sync("post-1");

        assertThat(syncStatus("post-1")).isEqualTo("同步更新文章成功");
        assertThat(wechat.materials).hasSize(materials + 3);
        assertThat(store.fetch(Media.class, "post-1")
            .orElseThrow()
            .getSpec()
            .getId()).isEqualTo(draftId);

        // WeChat lost the cover and the draft: both are made anew.
        wechat.materials.remove(cover.getSpec()
            .getId());
        wechat.drafts.remove(draftId);
        sync("post-1");
        assertThat(syncStatus("post-1")).isEqualTo("同步上传文章成功");
        assertThat(wechat.materials).hasSize(materials + 3);
        assertThat(wechat.drafts).containsKey(store.fetch(Media.class, "post-1")
            .orElseThrow()
            .getSpec()
            .getId());
        client.post()
            .uri("/sync")
            .bodyValue(Map.of("postId", "missing"))
            .exchange()
            .expectStatus()
            .isBadRequest();
    }

    @Test
    void syncConvertsWebpCoverAndRefusesBadCoverNames() {
        saveAccount("wx-secret");
        savePost("webp", "/upload/cover.webp", "<p>Hi</p>");
        sync("webp");
        assertThat(syncStatus("webp")).isEqualTo("同步上传文章成功");
        String coverId = store.fetch(Media.class, haloUrl + "/upload/cover.webp")
            .orElseThrow()
            .getSpec()
            .getId();
        assertThat(wechat.materials.get(coverId)
            .fileName()).endsWith(".png");
        assertThat(wechat.materials.get(coverId)
            .data()).startsWith(0x89, 'P', 'N', 'G');

        Map<String, String> refused = Map.of(
            "/upload/封面.png", "不能包含中文或者特殊字符",
            "/upload/cover(1).png", "不能包含中文或者特殊字符",
            "/upload/cover.svg", "格式不符合规范");
        refused.forEach((cover, message) -> {
            String name = "refused-" + cover.hashCode();
            savePost(name, cover, "<p>Hi</p>");
            sync(name);
            assertThat(syncStatus(name)).as(cover)
                .startsWith("同步文章失败")
                .contains(message);
            assertThat(store.fetch(Media.class, name)).isEmpty();
        });
    }

    private static void sync(String postName) {
        client.post()
            .uri("/sync")
            .bodyValue(Map.of("postId", postName))
            .exchange()
            .expectStatus()
            .isOk();
    }

    private static String syncStatus(String postName) {
        return store.fetch(Post.class, postName)
            .orElseThrow()
            .getMetadata()
            .getAnnotations()
            .get("sync_status");
    }

    private static void saveAccount(String secret) {
        ConfigMap configMap = new ConfigMap();
        configMap.setMetadata(metadata("plugin-platforms-sync-configmap", null));
        configMap.setData(Map.of("basic",
            "{\"appId\": \"wx-app\", \"appSecret\": \"" + secret + "\"}"));
        store.update(configMap);
    }

    private static void savePost(String name, String cover, String content) {
        store.create(snapshot(name + "-base", content));
        Post post = new Post();
        post.setMetadata(metadata(name, Map.of("if_publish", "true")));
        post.setSpec(new Post.PostSpec());
        post.getSpec()
            .setTitle("Title of " + name);
        post.getSpec()
            .setOwner("admin");
        post.getSpec()
            .setCover(cover);
        post.getSpec()
            .setBaseSnapshot(name + "-base");
        post.getSpec()
            .setReleaseSnapshot(name + "-base");
        store.create(post);
    }

    private static Snapshot snapshot(String name, String contentPatch) {
        Snapshot snapshot = new Snapshot();
        snapshot.setMetadata(metadata(name, null));
        snapshot.setSpec(new Snapshot.SnapShotSpec());
        snapshot.getSpec()
            .setContentPatch(contentPatch);
        return snapshot;
    }

    private static Metadata metadata(String name, Map<String, String> annotations) {
        Metadata metadata = new Metadata();
        metadata.setName(name);
        metadata.setAnnotations(annotations);
        return metadata;
    }
}
