/*
 * Lists the SDK's environments; PRODUCTION is the only value.
 */
package com.ixdanix.spilsdk;

public enum SpilEnvironment {
    PRODUCTION
}
