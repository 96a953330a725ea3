/*
 * Provides the routes under /release that publish a Halo post to a WeChat official account as a
 * draft, preview the post's HTML with inlined styles, return the site's external URL, and check
 * the saved account settings. The main path is syncWechat. It reads the post, gets a token from
 * the appId and appSecret stored in the plugin's config map, uploads the cover, and rewrites the
 * media in the body. It then updates the existing draft or creates a new one. Cover and draft
 * media ids are stored as Media extensions, keyed by cover URL and post name. Every result is
 * written back to the post as its sync_status annotation through saveSyncStatus.
 */
package run.halo.release.endpoint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.infra.utils.PathUtils;
import run.halo.release.PatchUtils;
import run.halo.release.request.SyncRequest;
import run.halo.release.wx.CssUtils;
import run.halo.release.wx.Media;
import run.halo.release.wx.Token;
import run.halo.release.wx.WxUploadMediaApiUtil;

/**
 * Spring registers this as a component, and as a CustomEndpoint its routes are served under the
 * group version returned by groupVersion. It holds two clients: a reactive one whose fetches start
 * the request pipelines, and a blocking one used for writes and snapshot reads inside the blocking
 * sections.
 */
@Slf4j
@Component
public class PostReleaseEndpoint implements CustomEndpoint {

    /**
     * This OpenAPI tag groups every operation declared in endpoint and nested, so they appear
     * together in the generated docs.
     */
    private final String tag = "platforms.release.halo.run/v1alpha1/post/release";

    /**
     * groupVersion parses this string into the API group and version that the endpoint is
     * registered under.
     */
    private static final String apiGroupVersion = "platforms.release.halo.run/v1alpha1";

    /**
     * This is the blocking client. It creates, updates and deletes Media records, updates posts
     * and reads snapshots, always from code already moved onto the boundedElastic scheduler.
     */
    private final ExtensionClient extensionClient;

    /**
     * This is the reactive client. Its fetches start the pipelines, and inside syncWechat its
     * Monos are also resolved with block().
     */
    private final ReactiveExtensionClient client;

    /**
     * This supplies the site's external URL. It is the base for relative cover and media paths and
     * is the value returned by getExternalUrl.
     */
    private final ExternalUrlSupplier externalUrlSupplier;

    /**
     * Nests all routes below under the /release path prefix. The builder only attaches OpenAPI
     * metadata to that group.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .nest(RequestPredicates.path("/release"), this::nested, builder -> {
                builder.operationId("PostPlatformsReleasePlugin")
                    .description("sync to wechat endpoints")
                    .tag(tag);
            })
            .build();
    }

    /**
     * Declares four operations: one POST that syncs a post, and three GETs for the preview HTML,
     * the external URL and the account check. Each one maps to a handler method in this class.
     */
    RouterFunction<ServerResponse> nested() {
        return SpringdocRouteBuilder.route()
            .POST("/sync", this::syncWechat, builder -> {
                builder.operationId("sync post")
                    .description("主动同步文章到微信公众号")
                    .tag(tag);
            })
            .GET("/htmlContent", this::getHtmlContent, builder -> {
                builder.operationId("get post html content")
                    .description("获取文章附加行内样式内容")
                    .tag(tag);
            })
            .GET("/externalUrl", this::getExternalUrl, builder -> {
                builder.operationId("get external url")
                    .description("获取外部访问地址")
                    .tag(tag);
            })
            .GET("/validAccount", this::getValidResult, builder -> {
                builder.operationId("valid account")
                    .description("校验公众号账号信息")
                    .tag(tag);
            })
            .build();
    }

    /**
     * Halo combines this group and version with the paths from endpoint to form the public URL of
     * each route.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion(apiGroupVersion);
    }

    /**
     * 获取外部访问地址
     */
    Mono<ServerResponse> getExternalUrl(ServerRequest request) {
        // Both a null and an empty external URL return 400 with a JSON error map, so a client can
        // tell "not configured" apart from a real URL in the 200 body.
        if (externalUrlSupplier.getRaw() == null
            || StringUtils.isEmpty(externalUrlSupplier.getRaw()
            .toString())) {
            return ServerResponse.status(HttpStatus.BAD_REQUEST)
                .contentType(MediaType.APPLICATION_JSON)
                .body(
                    BodyInserters.fromValue(
                        Collections.singletonMap("error", "外部访问地址未设置")));
        }
        // The check above has already ruled out null, so requireNonNull only unwraps the value
        // here.
        String haloUrl = Objects.requireNonNull(externalUrlSupplier.getRaw()).toString();
        return ServerResponse.ok()
            .bodyValue(haloUrl);
    }

    /**
     * 校验是否填写并保存了公众号账号信息，以及账号信息是否有效
     */
    Mono<ServerResponse> getValidResult(ServerRequest request) {
        // 获取填写的公众号配置信息
        return client.fetch(ConfigMap.class,
                "plugin-platforms-sync-configmap")
            .flatMap(configMap -> {
                // There are three outcomes. A missing config map empties the Mono, so
                // switchIfEmpty answers 200 with false. A map whose "basic" entry is empty answers
                // 400. Otherwise the credentials are tested below.
                if (configMap == null || StringUtils.isEmpty(configMap.getData()
                    .get("basic"))) {
                    return ServerResponse.status(HttpStatus.BAD_REQUEST)
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(
                            BodyInserters.fromValue(
                                Collections.singletonMap("error", "尚未配置同步账号信息")));
                }
                // Any failure while parsing the "basic" JSON or fetching the token is caught below
                // and returned as 400 with the exception message.
                try {
                    // The "basic" entry holds a JSON object. Only its appId and appSecret fields
                    // are read here.
                    JSONObject jsonObject = JSON.parseObject(configMap.getData()
                        .get("basic"));
                    String appId = jsonObject.getString("appId");
                    String appSecret = jsonObject.getString("appSecret");
                    Token token = WxUploadMediaApiUtil.getToken(appId, appSecret);
                    String accessToken = token.getAccessToken();
                    // An empty token means the account details were rejected or the server IP is
                    // not whitelisted, which the error message tells the user to check.
                    if (StringUtils.isEmpty(accessToken)) {
                        return ServerResponse.status(HttpStatus.BAD_REQUEST)
                            .contentType(MediaType.APPLICATION_JSON)
                            .body(
                                BodyInserters.fromValue(
                                    Collections.singletonMap("error",
                                        "获取 Token 失败，请检查账号信息是否正确，以及 IP 是否加入白名单")));
                    }
                    // 如果有token 返回正常
                    return ServerResponse.ok()
                        .bodyValue(true);
                } catch (Exception e) {
                    // Exceptions are turned into a JSON error body instead of a failed Mono, so
                    // the caller always gets a structured response.
                    return ServerResponse.status(HttpStatus.BAD_REQUEST)
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(
                            BodyInserters.fromValue(Collections.singletonMap("error",
                                e.getMessage())));
                }
            })
            .switchIfEmpty(ServerResponse.ok()
                .bodyValue(false));
    }

    /**
     * Builds the preview HTML for the post named by the postId query parameter. Image sources are
     * rewritten, and the bundled stylesheet is inlined into style attributes.
     */
    Mono<ServerResponse> getHtmlContent(ServerRequest request) {
        // If postId is missing, Optional.get throws before any Mono is built, so no JSON error
        // body is produced for that case.
        String postMetadataName = request.queryParam("postId")
            .get();
        // publishOn moves the work that follows onto the boundedElastic scheduler, because
        // snapshot reads, temp-file I/O and style inlining block.
        return client.fetch(Post.class, postMetadataName)
            .publishOn(Schedulers.boundedElastic())
            .flatMap(post -> {
                try {
                    // A new helper is built for each request from the shared clients and the URL
                    // supplier, so it holds no state across requests.
                    WxUploadMediaApiUtil wxUploadMediaApiUtil =
                        new WxUploadMediaApiUtil(extensionClient,
                            externalUrlSupplier);
                    // The raw external URL is passed as it is, including any trailing slash, to
                    // replacePreviewSrc for each image.
                    String haloUrl = externalUrlSupplier.getRaw()
                        .toString();
                    // 通过doc包含获取上传素材之后的文本信息
                    String content =
                        getContent(post);
                    // The post content is parsed as an HTML fragment so that its img elements can
                    // be rewritten in place.
                    Document doc = Jsoup.parse(content);
                    Elements imgTags = doc.getElementsByTag("img");
                    // Only img src attributes are rewritten here. Voice and video are changed only
                    // by syncWechat's convertImg passes.
                    for (Element imgTag : imgTags) {
                        String src = imgTag.attr("src");
                        String newSrc =
                            wxUploadMediaApiUtil.replacePreviewSrc(src,
                                haloUrl);
                        imgTag.attr("src", newSrc);
                    }
                    // The content is wrapped in ProseMirror and markdown-body containers so that
                    // the rules in the markdown stylesheet, scoped to those classes, match when
                    // inlined.
                    String inContent = "<div class=\"ProseMirror\">" + doc.html() + "</div>";
                    String outContent = "<div class=\"markdown-body\">" + inContent + "</div>";
                    // The stylesheet is read from the classpath and copied to a temp file, because
                    // CssUtils.inlineStyles takes a File rather than a stream.
                    InputStream inputStream =
                        this.getClass().getClassLoader().getResourceAsStream("static/github-markdown.css");
                    // This assert only runs when the JVM has assertions enabled. Without them, a
                    // missing resource is not caught at this line.
                    assert inputStream != null;
                    File cssFile = File.createTempFile("github-markdown", ".css");
                    FileUtils.copyInputStreamToFile(inputStream, cssFile);
                    String convertHtml =
                        CssUtils.inlineStyles(outContent, cssFile, false);
                    // The temp file is deleted once its rules have been inlined into convertHtml.
                    cssFile.delete();
                    return ServerResponse.ok()
                        .bodyValue(convertHtml);
                } catch (Exception e) {
                    // Any failure in rewriting or inlining returns 400 with the exception message.
                    return ServerResponse.status(HttpStatus.BAD_REQUEST)
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(
                            BodyInserters.fromValue(Collections.singletonMap("error",
                                e.getMessage())));
                }

            })
            .switchIfEmpty(ServerResponse.badRequest()
                .bodyValue("post html convert error"));

    }

    /**
     * Publishes the post named in the SyncRequest body as a WeChat draft. After the post is found,
     * the response is always 200 with the post, even when the sync fails. Failures are reported
     * only through the sync_status annotation.
     */
    Mono<ServerResponse> syncWechat(ServerRequest request) {
        return request.bodyToMono(SyncRequest.class)
            .flatMap(req -> client.fetch(Post.class, req.getPostId())
                .publishOn(Schedulers.boundedElastic())
                .flatMap(post -> {
                    // 深拷贝旧的post，为下面判断文章最新状态服务
                    Post oldPost = JsonUtils.deepCopy(post);
                    // saveSyncStatus mutates this annotations map in place and sets it back on the
                    // post, so the post and the map stay the same object.
                    Map<String, String> annotations = post.getMetadata()
                        .getAnnotations();
                    try {
                        // These defaults keep the later method calls compiling. Each one is
                        // reassigned before use on the publish path.
                        String accessToken = "";
                        String coverUrl = "";
                        String thumbMediaId = "";
                        JSONObject uploadCoverImg = null;
                        WxUploadMediaApiUtil wxUploadMediaApiUtil =
                            new WxUploadMediaApiUtil(extensionClient,
                                externalUrlSupplier);
                        // A post with no annotations skips all work and is returned unchanged with
                        // 200.
                        if (annotations != null) {
                            // The block() calls in this method are allowed because publishOn moved
                            // execution to boundedElastic. Reactor rejects block() on its
                            // non-blocking threads.
                            Mono<ConfigMap> configMap =
                                client.fetch(ConfigMap.class, "plugin-platforms-sync-configmap");
                            if (configMap == null || StringUtils.isEmpty(Objects.requireNonNull(configMap.block())
                                .getData()
                                .get("basic"))) {
                                // This exception, like every one thrown in this block, reaches the
                                // outer catch and becomes the post's sync_status message.
                                throw new Exception("获取配置信息失败，请检查公众号配置信息是否正确");
                            }
                            JSONObject jsonObject =
                                JSON.parseObject(Objects.requireNonNull(configMap.block())
                                    .getData()
                                    .get("basic"));
                            // A trailing slash is removed so that joining relative paths does not
                            // double it. For example, a site root ending in "/" plus a cover path
                            // "/upload/a.png" would otherwise give "//upload".
                            String haloUrl = Objects.requireNonNull(externalUrlSupplier.getRaw())
                                .toString();
                            if (haloUrl.endsWith("/")) {
                                haloUrl = haloUrl.substring(0, haloUrl.length() - 1);
                            }
                            String appId = jsonObject.getString("appId");
                            String appSecret = jsonObject.getString("appSecret");
                            // The draft record is looked up under the post's own metadata name,
                            // matching the name given to new draft records further down.
                            Mono<Media> media =
                                client.fetch(Media.class, post.getMetadata()
                                    .getName());
                            // 只有标记上传发布微信公众号才能进下一步操作
                            if (annotations.get("if_publish") != null && annotations.get("if_publish")
                                .equals("true")) {
                                // The token is fetched once and reused for the cover upload, the
                                // media conversion and the draft call.
                                Token token = WxUploadMediaApiUtil.getToken(appId, appSecret);
                                accessToken = token.getAccessToken();
                                if (StringUtils.isEmpty(accessToken)) {
                                    throw new Exception(
                                        "获取 token 失败, 请检查 IP 白名单是否配置以及密钥信息是否正确");
                                }
                                // 获取文章封面图地址
                                if (!PathUtils.isAbsoluteUri(post.getSpec()
                                    .getCover())) {
                                    coverUrl = haloUrl + post.getSpec()
                                        .getCover();
                                } else {
                                    coverUrl = post.getSpec()
                                        .getCover();
                                }
                                // 上传封面图校验，大小是否超过10M，是否含有中文，是否含有特殊字符，格式是否正确
                                boolean isOver10 =
                                    WxUploadMediaApiUtil.isImageOver10MB(coverUrl);
                                if (isOver10) {
                                    throw new Exception("封面图片大小不能超过 10 MB");
                                }
                                boolean chineseChar =
                                    WxUploadMediaApiUtil.containsChinese(coverUrl);
                                boolean specialChar =
                                    WxUploadMediaApiUtil.containsSpecialChar(coverUrl);
                                if (chineseChar || specialChar) {
                                    throw new Exception("请检查封面上传图片命名，不能包含中文或者特殊字符");
                                }
                                // The extension match is case-sensitive. For example, "cover.PNG"
                                // fails this check while "cover.png" passes.
                                if (!(coverUrl.endsWith(".bmp") || coverUrl.endsWith(".png") ||
                                    coverUrl.endsWith(".jpeg") || coverUrl.endsWith(".jpg") ||
                                    coverUrl.endsWith(".gif") || coverUrl.endsWith(".webp"))) {
                                    throw new Exception("封面上传图片的格式不符合规范！需要以 bmp/png/jpeg" +
                                        "/jpg/gif/webp 格式结尾");
                                }
                                // 在查询一遍数据库，如果数据库有查到已经上传成功的封面，则不在上传
                                Mono<Media> coverMedia =
                                    client.fetch(Media.class, coverUrl);
                                // 检查封面是否存在并且有效
                                boolean mediaImgFlag = false;
                                // A stored record is trusted only after WeChat confirms that its
                                // media id still exists. Otherwise mediaImgFlag stays false and
                                // the cover is uploaded again.
                                if (Boolean.TRUE.equals(coverMedia.hasElement()
                                    .block())) {
                                    try {
                                        // 通过标记 id 查询是否在微信公众号
                                        mediaImgFlag =
                                            WxUploadMediaApiUtil.getImgByMediaId(
                                                Objects.requireNonNull(coverMedia.block())
                                                    .getSpec()
                                                    .getId(), accessToken);
                                    } catch (Exception e) {
                                        throw new Exception("查询公众号封面素材失败，错误信息为：" +
                                            e.getMessage());
                                    }
                                }
                                // 如果查到的文章封面图存在但是被失效了，则我删除该文章封面素材，然后重新上传
                                if (!mediaImgFlag) {
                                    if (Boolean.TRUE.equals(coverMedia.hasElement()
                                        .block())) {
                                        try {
                                            // A failed delete is ignored, so a stale record can
                                            // remain while the new upload still goes ahead.
                                            extensionClient.delete(coverMedia.block());
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    // webp 图片需要先转换为 png 格式
                                    if (coverUrl.endsWith(".webp")) {
                                        try {
                                            File fileItem =
                                                WxUploadMediaApiUtil.switchWebpFileToPng(coverUrl,
                                                    haloUrl);
                                            uploadCoverImg =
                                                WxUploadMediaApiUtil.uploadimg(coverUrl,
                                                    accessToken,
                                                    fileItem, haloUrl);
                                            // The temporary PNG is removed after the upload. An
                                            // exception thrown by uploadimg skips this step.
                                            if (fileItem.exists()) {
                                                fileItem.delete();
                                            }
                                        } catch (Exception e) {
                                            // 如果上传图片报错，直接抛出异常
                                            throw new Exception("上传图片到微信公众号失败，错误信息为：" +
                                                e.getMessage());
                                        }

                                    } else {
                                        try {
                                            uploadCoverImg =
                                                WxUploadMediaApiUtil.uploadimg(coverUrl,
                                                    accessToken,
                                                    null, haloUrl);
                                        } catch (Exception e) {
                                            throw new Exception("上传图片到微信公众号失败，错误信息为：" +
                                                e.getMessage());
                                        }
                                    }
                                    // The upload response's media_id becomes the draft thumbnail.
                                    // Its url is kept in the record's value.
                                    thumbMediaId = uploadCoverImg.getString("media_id");
                                    // 同时上传成功需要将其记录保存到数据库中
                                    Media mediaItem = new Media();
                                    Media.MediaSpec mediaSpec = new Media.MediaSpec();
                                    mediaSpec.setId(thumbMediaId);
                                    mediaSpec.setValue(uploadCoverImg.getString("url"));
                                    mediaItem.setMetadata(new Metadata());
                                    // The record is named by coverUrl so that the lookup at the
                                    // next sync finds it.
                                    mediaItem.getMetadata()
                                        .setName(coverUrl);
                                    mediaItem.setSpec(mediaSpec);
                                    // The record is created only when the cover lookup reports no
                                    // existing record.
                                    if (Boolean.FALSE.equals(coverMedia.hasElement()
                                        .block())) {
                                        extensionClient.create(mediaItem);
                                    }
                                } else {
                                    // 如果查到的文章封面图存在，且被微信所接受，
                                    // 则我直接获取微信返回的media id
                                    thumbMediaId =
                                        Objects.requireNonNull(coverMedia.block())
                                            .getSpec()
                                            .getId();
                                }
                                log.info("封面素材 ID ： " + thumbMediaId);
                                // Title, owner and excerpt are sent as the draft's metadata. raw
                                // stays an empty string when the post has no excerpt.
                                String title = post.getSpec()
                                    .getTitle();
                                String owner = post.getSpec()
                                    .getOwner();
                                String raw = "";
                                Post.Excerpt excerpt = post.getSpec()
                                    .getExcerpt();
                                if (excerpt != null) {
                                    raw = excerpt.getRaw();
                                }
                                // 解析文章内容，上传图片/音频/视频到微信公众号
                                // 并且改变html文本的标签引用
                                String content = getContent(post);
                                String coverContent = "";
                                String convertHtml = "";
                                try {
                                    // Images, voice and video are converted in turn, each pass
                                    // working on the previous pass's result. The draft body is
                                    // built from coverContent, the result of all three.
                                    coverContent =
                                        wxUploadMediaApiUtil.convertImg(content,
                                            accessToken,
                                            haloUrl, "image");
                                    coverContent = wxUploadMediaApiUtil.convertImg(coverContent, accessToken,
                                        haloUrl
                                        , "voice");
                                    coverContent = wxUploadMediaApiUtil.convertImg(coverContent, accessToken,
                                        haloUrl
                                        , "video");
                                    // The wrappers and inlining match getHtmlContent, so the draft
                                    // body looks the same as the preview.
                                    String inContent = "<div class=\"ProseMirror\">" + coverContent + "</div>";
                                    String outContent = "<div class=\"markdown-body\">" + inContent + "</div>";
                                    InputStream inputStream =
                                        this.getClass().getClassLoader().getResourceAsStream("static/github-markdown.css");
                                    assert inputStream != null;
                                    File cssFile = File.createTempFile("github-markdown", ".css");
                                    FileUtils.copyInputStreamToFile(inputStream, cssFile);
                                    convertHtml =
                                        CssUtils.inlineStyles(outContent, cssFile, false);
                                    cssFile.delete();
                                    log.info("添加行内样式后 html 为 ：" + convertHtml);
                                } catch (Exception e) {
                                    // Any failure in media conversion or inlining is rethrown with
                                    // a prefix, so the user can tell it apart from upload or draft
                                    // errors.
                                    throw new Exception("文章内容图文解析失败：" + e.getMessage());
                                }

                                // 通过数据库判断是否该文章已经上传过草稿
                                // 首先需要先判断 mediaId 是否存在草稿
                                boolean mediaDraftFlag = false;
                                // A stored draft id is checked against WeChat. mediaDraftFlag is
                                // true only when the record exists and WeChat still has the draft.
                                if (Boolean.TRUE.equals(media.hasElement()
                                    .block())) {
                                    try {
                                        mediaDraftFlag =
                                            WxUploadMediaApiUtil.getDraftByMediaId(
                                                Objects.requireNonNull(media.block())
                                                    .getSpec()
                                                    .getId(), accessToken);
                                    } catch (Exception e) {
                                        throw new Exception("微信端查询文章草稿失败：" + e.getMessage());
                                    }
                                }
                                // 假设标记是已经上传成功了，并且微信公众号也存在该文章，
                                // 那么我们就直接更新草稿箱即可
                                if (mediaDraftFlag) {
                                    Integer errcode = null;
                                    try {
                                        // 更新文章
                                        errcode =
                                            WxUploadMediaApiUtil.updateDraft(title, owner,
                                                convertHtml,
                                                accessToken, thumbMediaId,
                                                Objects.requireNonNull(media.block())
                                                    .getSpec()
                                                    .getId(), raw);
                                        log.info("修改草稿返回状态值为： " + errcode);
                                    } catch (Exception e) {
                                        throw new Exception("更新草稿失败：" + e.getMessage());
                                    }
                                    // Only an errcode of 0 counts as success. Any other code is
                                    // reported in sync_status.
                                    if (errcode != 0) {
                                        throw new Exception("同步更新文章失败，返回错误状态码为：" + errcode);
                                    } else {
                                        saveSyncStatus(annotations, "同步更新文章成功", oldPost, post);
                                    }
                                } else {
                                    /* 情况1：mediaDraftFlag = false
                                     * ，如果数据库存在文章草稿，但是失效了
                                     * ，则直接删除，然后将文章在重新上传上去
                                     * 情况2：media = false，如果数据库中不存在文章草稿，
                                     * 则说明文章还未上传成功
                                     */
                                    String draftMediaId = "";
                                    // 情况1
                                    if (Boolean.TRUE.equals(media.hasElement()
                                        .block())) {
                                        try {
                                            extensionClient.delete(media.block());
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    // 情况1和情况2都需要上传到草箱中，并且添加媒体库
                                    try {
                                        // addDraft returns the media id of the newly created
                                        // draft, which is stored below under the post's name.
                                        draftMediaId =
                                            WxUploadMediaApiUtil.addDraft(title, owner,
                                                convertHtml,
                                                accessToken, thumbMediaId, raw);
                                    } catch (Exception e) {
                                        throw new Exception("新建文章草稿失败：" + e.getMessage());
                                    }
                                    Media mediaItem = new Media();
                                    Media.MediaSpec mediaSpec = new Media.MediaSpec();
                                    mediaSpec.setId(draftMediaId);
                                    mediaItem.setMetadata(new Metadata());
                                    mediaItem.getMetadata()
                                        .setName(post.getMetadata()
                                            .getName());
                                    mediaItem.setSpec(mediaSpec);
                                    // If no record existed, one is created. If a record remains
                                    // with an empty id, it is filled in with the new draft id.
                                    if (!media.hasElement()
                                        .block()) {
                                        extensionClient.create(mediaItem);
                                        log.info("文章已经上传草稿箱，返回 mediaId： " + draftMediaId);
                                    } else if (StringUtils.isEmpty(
                                        Objects.requireNonNull(media.block())
                                            .getSpec()
                                            .getId())) {
                                        Media oldMedia = Objects.requireNonNull(media.block());
                                        oldMedia.getSpec()
                                            .setId(draftMediaId);
                                        try {
                                            // 更新id
                                            extensionClient.update(oldMedia);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    // The new draft's success is written to sync_status through
                                    // saveSyncStatus.
                                    if (draftMediaId != null) {
                                        saveSyncStatus(annotations, "同步上传文章成功", oldPost, post);
                                    }
                                }
                            }
                            // The post is saved only if it differs from the deep copy taken on
                            // entry. Errors from the update are ignored.
                            if (!oldPost.equals(post)) {
                                try {
                                    // 更新文章
                                    extensionClient.update(post);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Every failure above ends up here. saveSyncStatus records it only for
                        // posts marked if_publish, and the handler still answers 200.
                        saveSyncStatus(annotations, "同步文章失败 ：" + e.getMessage(), oldPost, post);
                        log.error("Failed to sync the post", e);
                    }
                    return ServerResponse.ok()
                        .bodyValue(post);
                })
                .switchIfEmpty(ServerResponse.badRequest()
                    .bodyValue("request param error")));

    }

    /**
     * Returns the HTML of the released version. When the release snapshot is the base snapshot,
     * its contentPatch is the full content. Otherwise the release patch is applied to the base
     * content. A missing snapshot makes Optional.get throw, and the callers catch that.
     */
    public String getContent(Post post) {
        String releaseSnapshot = post.getSpec()
            .getReleaseSnapshot();
        String baseSnapshotName = post.getSpec()
            .getBaseSnapshot();
        Optional<Snapshot> releasedSnapshotOpt =
            extensionClient.fetch(Snapshot.class, releaseSnapshot);
        Optional<Snapshot> baseSnapshotOpt =
            extensionClient.fetch(Snapshot.class, baseSnapshotName);
        if (StringUtils.equals(releaseSnapshot, baseSnapshotName)) {
            return Objects.requireNonNull(releasedSnapshotOpt.get())
                .getSpec()
                .getContentPatch();
        }
        return PatchUtils.applyPatch(Objects.requireNonNull(baseSnapshotOpt.get())
                .getSpec()
                .getContentPatch(),
            Objects.requireNonNull(releasedSnapshotOpt.get())
                .getSpec()
                .getContentPatch());
    }

    /**
     * Records message under sync_status, but only for posts whose if_publish annotation is "true".
     * The post is saved only when it now differs from oldPost. Because oldPost stays the entry
     * snapshot, each later call compares against it again, not against the last save.
     */
    public void saveSyncStatus(Map<String, String> annotations, String message,
        Post oldPost, Post post) {
        if (annotations.get("if_publish") != null && annotations.get("if_publish")
            .equals("true")) {
            annotations.put("sync_status", message);
            post.getMetadata()
                .setAnnotations(annotations);
            if (!oldPost.equals(post)) {
                try {
                    // 更新文章
                    extensionClient.update(post);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Spring injects all three dependencies through this constructor, which is the only place the
     * final fields are set.
     */
    public PostReleaseEndpoint(ExtensionClient extensionClient,
        ReactiveExtensionClient client, ExternalUrlSupplier externalUrlSupplier) {
        this.extensionClient = extensionClient;
        this.client = client;
        this.externalUrlSupplier = externalUrlSupplier;
    }
}
