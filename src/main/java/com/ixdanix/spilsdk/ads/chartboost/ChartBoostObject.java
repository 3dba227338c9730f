/*
 * Holds the fields of an advertisement reply for SpilSdk. On init, the app id and signature go to
 * ChartboostUtil.startChartboost. On show, the ad type is put on the ChartboostActivity intent as
 * "adType". There are no setters, so the values are fixed once built.
 */
package com.ixdanix.spilsdk.ads.chartboost;

/**
 * Chartboost's part of an advertisement response: the app's id and signature from an init
 * reply, the ad type and parental gate from a show reply.
 */
public class ChartBoostObject {

    private String appId;
    private String appSignature;
    private String adType;
    private boolean parentalGate;

    public ChartBoostObject(String appId, String appSignature, String adType, boolean parentalGate) {
        this.appId = appId;
        this.appSignature = appSignature;
        this.adType = adType;
        this.parentalGate = parentalGate;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSignature() {
        return appSignature;
    }

    public String getAdType() {
        return adType;
    }

    public boolean isParentalGate() {
        return parentalGate;
    }
}
