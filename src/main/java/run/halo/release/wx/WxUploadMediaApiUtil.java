package run.halo.release.wx;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import javax.imageio.ImageIO;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.utils.PathUtils;

/**
 * 微信公众号素材与草稿接口。接口地址取系统属性 wechat.api.base-url，默认为微信官方地址
 */
@Slf4j
public class WxUploadMediaApiUtil {

    private static final HttpClient httpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private static final long MAX_IMAGE_SIZE = 10L * 1024 * 1024;

    /**
     * 每种素材类型对应的 html 标签选择器
     */
    private static final Map<String, String> MEDIA_SELECTORS = Map.of(
        "image", "img[src]",
        "voice", "audio[src], audio source[src]",
        "video", "video[src], video source[src]");

    private final ExtensionClient extensionClient;

    private final ExternalUrlSupplier externalUrlSupplier;

    public WxUploadMediaApiUtil(ExtensionClient extensionClient,
        ExternalUrlSupplier externalUrlSupplier) {
        this.extensionClient = extensionClient;
        this.externalUrlSupplier = externalUrlSupplier;
    }

    /**
     * 预览地址：相对地址补全为外部访问地址，已同步到微信的图片使用微信返回的地址
     */
    public String replacePreviewSrc(String src, String haloUrl) {
        String url = absoluteUrl(src, haloUrl);
        return extensionClient.fetch(Media.class, url)
            .map(media -> media.getSpec()
                .getValue())
            .filter(StringUtils::isNotEmpty)
            .orElse(url);
    }

    /**
     * 上传内容中 type 类型（image/voice/video）的素材，标签引用替换为微信返回的地址或 media id
     */
    public String convertImg(String content, String accessToken, String haloUrl, String type)
        throws Exception {
        Document doc = Jsoup.parse(content);
        for (Element element : doc.select(MEDIA_SELECTORS.get(type))) {
            String url = absoluteUrl(element.attr("src"), haloUrl);
            Optional<Media> media = extensionClient.fetch(Media.class, url);
            if (media.isPresent() && !getImgByMediaId(media.get()
                .getSpec()
                .getId(), accessToken)) {
                extensionClient.delete(media.get());
                media = Optional.empty();
            }
            if (media.isEmpty()) {
                JSONObject result =
                    addMaterial(accessToken, type, fileName(url), download(url));
                Media item = new Media();
                Media.MediaSpec spec = new Media.MediaSpec();
                spec.setId(result.getString("media_id"));
                spec.setValue(result.getString("url"));
                item.setMetadata(new Metadata());
                item.getMetadata()
                    .setName(url);
                item.setSpec(spec);
                extensionClient.create(item);
                media = Optional.of(item);
            }
            // 音频、视频微信只返回 media id，没有地址，引用改为 media id
            element.attr("src", StringUtils.defaultIfEmpty(media.get()
                .getSpec()
                .getValue(), media.get()
                .getSpec()
                .getId()));
        }
        return doc.body()
            .html();
    }

    public static Token getToken(String appId, String appSecret) throws Exception {
        JSONObject json = JSON.parseObject(send(HttpRequest.newBuilder(URI.create(
                apiUrl("/cgi-bin/token?grant_type=client_credential&appid=" + encode(appId)
                    + "&secret=" + encode(appSecret))))
            .build()).body());
        if (json.getString("access_token") == null) {
            log.warn("获取 token 失败：" + json.getString("errmsg"));
        }
        return new Token(json.getString("access_token"));
    }

    public static boolean isImageOver10MB(String url) throws Exception {
        return download(url).length > MAX_IMAGE_SIZE;
    }

    public static boolean containsChinese(String str) {
        return str.matches(".*[\\u4e00-\\u9fa5].*");
    }

    public static boolean containsSpecialChar(String str) {
        return str.matches("(?s).*[\\s!@#$^*()\\[\\]{}|'\";,<>`~].*");
    }

    /**
     * 微信不支持 webp 格式，转换为 png 临时文件
     */
    public static File switchWebpFileToPng(String coverUrl, String haloUrl) throws Exception {
        String url = absoluteUrl(coverUrl, haloUrl);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(download(url)));
        if (image == null) {
            throw new IOException("无法读取 webp 图片：" + url);
        }
        File file = File.createTempFile(StringUtils.removeEnd(fileName(url), ".webp") + "-",
            ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * 上传永久图片素材，file 不为空时上传该文件，否则上传 coverUrl 指向的图片
     */
    public static JSONObject uploadimg(String coverUrl, String accessToken, File file,
        String haloUrl) throws Exception {
        if (file != null) {
            return addMaterial(accessToken, "image", file.getName(),
                Files.readAllBytes(file.toPath()));
        }
        String url = absoluteUrl(coverUrl, haloUrl);
        return addMaterial(accessToken, "image", fileName(url), download(url));
    }

    public static boolean getImgByMediaId(String mediaId, String accessToken) throws Exception {
        return exists("/cgi-bin/material/get_material", mediaId, accessToken);
    }

    public static boolean getDraftByMediaId(String mediaId, String accessToken) throws Exception {
        return exists("/cgi-bin/draft/get", mediaId, accessToken);
    }

    public static String addDraft(String title, String author, String content,
        String accessToken, String thumbMediaId, String digest) throws Exception {
        JSONObject body = new JSONObject();
        body.put("articles", new Object[] {article(title, author, content, thumbMediaId, digest)});
        return checked(postJson("/cgi-bin/draft/add", accessToken, body))
            .getString("media_id");
    }

    public static Integer updateDraft(String title, String author, String content,
        String accessToken, String thumbMediaId, String mediaId, String digest)
        throws Exception {
        JSONObject body = new JSONObject();
        body.put("media_id", mediaId);
        body.put("index", 0);
        body.put("articles", article(title, author, content, thumbMediaId, digest));
        return JSON.parseObject(postJson("/cgi-bin/draft/update", accessToken, body).body())
            .getInteger("errcode");
    }

    private static JSONObject article(String title, String author, String content,
        String thumbMediaId, String digest) {
        JSONObject article = new JSONObject();
        article.put("title", title);
        article.put("author", author);
        article.put("digest", digest);
        article.put("content", content);
        article.put("thumb_media_id", thumbMediaId);
        return article;
    }

    /**
     * 查询素材或草稿是否仍存在于微信端，media id 无效时返回 false，其他错误抛出
     */
    private static boolean exists(String path, String mediaId, String accessToken)
        throws Exception {
        HttpResponse<byte[]> response = postJson(path, accessToken, Map.of("media_id", mediaId));
        if (!response.headers()
            .firstValue("Content-Type")
            .orElse("")
            .contains("json")) {
            return true;
        }
        JSONObject json = JSON.parseObject(response.body());
        if (json.getIntValue("errcode") == 40007) {
            return false;
        }
        checked(response);
        return true;
    }

    private static JSONObject addMaterial(String accessToken, String type, String fileName,
        byte[] data) throws Exception {
        String boundary = UUID.randomUUID()
            .toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; "
            + "filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8));
        body.write(data);
        if ("video".equals(type)) {
            body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; "
                + "name=\"description\"\r\n\r\n{\"title\":\"" + fileName
                + "\",\"introduction\":\"\"}").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return checked(send(HttpRequest.newBuilder(URI.create(
                apiUrl("/cgi-bin/material/add_material?access_token=" + encode(accessToken)
                    + "&type=" + type)))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .build()));
    }

    private static HttpResponse<byte[]> postJson(String path, String accessToken, Object body)
        throws Exception {
        return send(HttpRequest.newBuilder(URI.create(
                apiUrl(path + "?access_token=" + encode(accessToken))))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body)))
            .build());
    }

    /**
     * 微信返回非 0 的 errcode 时抛出其 errmsg
     */
    private static JSONObject checked(HttpResponse<byte[]> response) throws Exception {
        JSONObject json = JSON.parseObject(response.body());
        if (json.getIntValue("errcode") != 0) {
            throw new Exception(json.getString("errmsg") + " (" + json.getIntValue("errcode") + ")");
        }
        return json;
    }

    private static byte[] download(String url) throws Exception {
        HttpResponse<byte[]> response = send(HttpRequest.newBuilder(URI.create(url))
            .build());
        if (response.statusCode() != 200) {
            throw new IOException("下载失败（" + response.statusCode() + "）：" + url);
        }
        return response.body();
    }

    private static HttpResponse<byte[]> send(HttpRequest request) throws Exception {
        return httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String absoluteUrl(String src, String haloUrl) {
        if (PathUtils.isAbsoluteUri(src)) {
            return src;
        }
        return StringUtils.removeEnd(haloUrl, "/") + (src.startsWith("/") ? src : "/" + src);
    }

    private static String fileName(String url) {
        return StringUtils.substringAfterLast(StringUtils.substringBefore(url, "?"), "/");
    }

    private static String apiUrl(String path) {
        return System.getProperty("wechat.api.base-url", "https://api.weixin.qq.com") + path;
    }

    private static String encode(String value) {
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }
}
