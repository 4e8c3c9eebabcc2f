/*
 * Event carrying a third-party login result as a type code, an open id and an access token;
 * AccountFragment posts it from its QQ listener and handles it on the main thread.
 */
package com.galdavio.ing.event;

public class OpenIdLoginEvent {
    String type;
    String openId;
    String accessToken;

    public OpenIdLoginEvent(String type, String openId, String accessToken) {
        this.type = type;
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public String getType() {
        return type;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

}
