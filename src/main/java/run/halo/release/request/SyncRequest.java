package run.halo.release.request;

import lombok.Data;

/**
 * 同步文章请求
 */
@Data
public class SyncRequest {

    private String postId;
}
