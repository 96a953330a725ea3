package run.halo.release;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import run.halo.release.wx.CssUtils;

class ContentRulesTest {

    @Test
    void patchAppliesChangeDeleteAndInsertAndFailsOnMismatch() {
        String patch = """
            [{"type": "CHANGE", "source": {"position": 0, "lines": ["a"]},
              "target": {"position": 0, "lines": ["A"]}},
             {"type": "DELETE", "source": {"position": 2, "lines": ["c"]},
              "target": {"position": 2, "lines": []}},
             {"type": "INSERT", "source": {"position": 4, "lines": []},
              "target": {"position": 3, "lines": ["e"]}}]""";

        assertThat(PatchUtils.applyPatch("a\nb\nc\nd", patch)).isEqualTo("A\nb\nd\ne");
        assertThatThrownBy(() -> PatchUtils.applyPatch("x\ny\nz\nd", patch))
            .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void stylesAreInlinedInOrderWithOwnStyleWinningAndUnselectableRulesPassedOver(
        @TempDir Path dir) throws Exception {
        File css = dir.resolve("test.css")
            .toFile();
        Files.writeString(css.toPath(), """
            /* comment { } */
            p { color: blue; margin: 0 }
            a:hover { color: green }
            @media (max-width: 10px) { p { color: black } }
            a::before { content: "x" }
            .x, a { color: navy }
            """);

        String html = CssUtils.inlineStyles(
            "<p class=\"x\" style=\"font-size: 12px; color: red\">t</p><a>l</a>", css, false);

        assertThat(html).isEqualToIgnoringNewLines("<p class=\"x\" style=\"color: red; margin: 0; font-size: 12px;\">"
            + "t</p><a style=\"color: navy;\">l</a>");
    }
}
