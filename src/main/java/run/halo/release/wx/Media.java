package run.halo.release.wx;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 已上传到微信公众号的素材或草稿记录：名称为文章名或素材地址，id 为微信返回的 media id，value 为微信返回的地址
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "platforms.release.halo.run", version = "v1alpha1", kind = "Media",
    plural = "medias", singular = "media")
public class Media extends AbstractExtension {

    private MediaSpec spec;

    @Data
    public static class MediaSpec {

        private String id;

        private String value;
    }
}
