/*
 * Carries an app id, security token, ad type and targeting map exactly as given, with getters
 * only. The targeting map is stored by reference rather than copied, so changes the caller makes
 * to it afterwards are visible through getTargeting.
 */
package com.ixdanix.spilsdk.ads.fyber;

import java.util.Map;

/**
 * Fyber's part of an advertisement response: the app id, security token and targeting from an
 * init reply, the ad type from a show reply.
 */
public class FyberObject {

    private String appId;
    private String securityToken;
    private String adType;
    private Map<String, String> targeting;

    public FyberObject(String appId, String securityToken, String adType, Map<String, String> targeting) {
        this.appId = appId;
        this.securityToken = securityToken;
        this.adType = adType;
        this.targeting = targeting;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getAdType() {
        return adType;
    }

    public Map<String, String> getTargeting() {
        return targeting;
    }
}
