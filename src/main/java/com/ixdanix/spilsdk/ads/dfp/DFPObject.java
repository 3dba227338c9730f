/*
 * Carries an ad unit id, an ad type and a targeting map exactly as given, with getters only. The
 * map is kept by reference, so later changes made through the caller's map show here.
 */
package com.ixdanix.spilsdk.ads.dfp;

import java.util.Map;

/**
 * DFP's part of an advertisement response: the ad unit and targeting from an init reply, the ad
 * type from a show reply.
 */
public class DFPObject {

    private String adUnitID;
    private String adType;
    private Map<String, String> targeting;

    public DFPObject(String adUnitID, String adType, Map<String, String> targeting) {
        this.adUnitID = adUnitID;
        this.adType = adType;
        this.targeting = targeting;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public String getAdType() {
        return adType;
    }

    public Map<String, String> getTargeting() {
        return targeting;
    }
}
