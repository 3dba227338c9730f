/*
 * Carries four strings: a device id, a package name and one key and value. They are set one at a
 * time through setters only.
 */
package com.ixdanix.spilsdk.pushnotifications;

/**
 * One game data value as sent to the push service.
 */
public class DataObject {

    private String deviceId;
    private String packageName;
    private String key;
    private String value;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
