package cn.renvario.holy.model.login;

import java.util.Map;

/**
 * JSON body of POST /user/login: platform "RENVARIO" with the e-mail and the password's SHA1, or a
 * social platform (SHARE_MEDIA name) with its user id and access token.
 */
public class LoginRequest {

    private String platform;
    private String platformUid;
    private String accessToken;

    /**
     * Fills the request from the user-info map the social SDK returns after sign-in.
     */
    public void fillRequest(String platform, Map<String, Object> info) {
        this.platform = platform;
        this.platformUid = String.valueOf(info.get("uid"));
        this.accessToken = String.valueOf(info.get("access_token"));
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformUid(String platformUid) {
        this.platformUid = platformUid;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
