/*
 * Stand-in for Chartboost's ad SDK, an ad service that is not rebuilt here: the errors it reports.
 */
package com.chartboost.sdk.Model;

public class CBError {

    /**
     * Only two of the real SDK's many impression errors.
     */
    public enum CBImpressionError {
        SESSION_NOT_STARTED,
        NO_AD_FOUND
    }
}
