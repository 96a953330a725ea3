/*
 * Unlike the host's Post, which carries a GVK annotation, this stub has none, so
 * Scheme.buildFromType finds no annotation for it and fails.
 */
package run.halo.app.core.extension.content;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;

/**
 * Stand-in for the blogging host's post extension.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Post extends AbstractExtension {

    private PostSpec spec;

    @Data
    public static class PostSpec {

        private String title;

        private String owner;

        private String cover;

        private String releaseSnapshot;

        private String baseSnapshot;

        private Excerpt excerpt;
    }

    @Data
    public static class Excerpt {

        private String raw;
    }
}
