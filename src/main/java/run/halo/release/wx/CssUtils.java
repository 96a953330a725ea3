package run.halo.release.wx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Selector;

/**
 * 将样式表中的规则写入匹配元素的 style 属性（微信公众号不支持外部样式）
 */
public class CssUtils {

    /**
     * 规则按源码顺序应用，元素自身的 style 优先；jsoup 无法选择的选择器（如 :hover）和 @ 规则跳过。
     * fullDocument 为 false 时只返回 body 内的片段。
     */
    public static String inlineStyles(String html, File cssFile, boolean fullDocument)
        throws IOException {
        Document doc = Jsoup.parse(html);
        String css = FileUtils.readFileToString(cssFile, StandardCharsets.UTF_8)
            .replaceAll("(?s)/\\*.*?\\*/", "");
        Map<Element, Map<String, String>> styles = new IdentityHashMap<>();
        int index = 0;
        while (true) {
            int open = css.indexOf('{', index);
            if (open < 0) {
                break;
            }
            String selectors = css.substring(index, open)
                .trim();
            int close = blockEnd(css, open);
            index = close + 1;
            if (selectors.startsWith("@")) {
                continue;
            }
            Map<String, String> declarations = declarations(css.substring(open + 1, close));
            for (String selector : selectors.split(",")) {
                try {
                    for (Element element : doc.select(selector.trim())) {
                        styles.computeIfAbsent(element, e -> new LinkedHashMap<>())
                            .putAll(declarations);
                    }
                } catch (Selector.SelectorParseException ignored) {
                    // 伪类、伪元素等 jsoup 不支持的选择器
                }
            }
        }
        styles.forEach((element, style) -> {
            style.putAll(declarations(element.attr("style")));
            element.attr("style", style.entrySet()
                .stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue() + ";")
                .collect(Collectors.joining(" ")));
        });
        return fullDocument ? doc.outerHtml() : doc.body()
            .html();
    }

    private static int blockEnd(String css, int open) {
        int depth = 0;
        for (int i = open; i < css.length(); i++) {
            if (css.charAt(i) == '{') {
                depth++;
            } else if (css.charAt(i) == '}' && --depth == 0) {
                return i;
            }
        }
        return css.length();
    }

    private static Map<String, String> declarations(String block) {
        Map<String, String> declarations = new LinkedHashMap<>();
        for (String declaration : block.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                declarations.put(declaration.substring(0, colon)
                    .trim(), declaration.substring(colon + 1)
                    .trim());
            }
        }
        return declarations;
    }
}
