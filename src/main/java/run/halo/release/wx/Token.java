package run.halo.release.wx;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 微信公众号 access token，获取失败时为空
 */
@Data
@AllArgsConstructor
public class Token {

    private String accessToken;
}
