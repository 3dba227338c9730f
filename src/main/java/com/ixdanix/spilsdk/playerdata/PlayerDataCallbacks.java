/*
 * Builds "playerData" responses with an action of playerDataAvailable, playerDataUpdated or
 * playerDataError. It serializes them with toJSONString and passes the text to the SdkSdk instance
 * given at construction, which forwards it to Unity. Error responses carry the error code's id,
 * name and message as data.
 */
package com.ixdanix.spilsdk.playerdata;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.utils.error.ErrorCodes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells Unity that the player data is available, was updated, or that an operation on it failed.
 * Each is a "playerData" response sent through SpilSdk.sendDataToUnity.
 */
public class PlayerDataCallbacks {

    private final SpilSdk spilSdk;

    public PlayerDataCallbacks(SpilSdk spilSdk) {
        this.spilSdk = spilSdk;
    }

    public void playerDataAvailable() {
        send("playerDataAvailable", null);
    }

    public void playerDataUpdated() {
        send("playerDataUpdated", null);
    }

    public void playerDataError(ErrorCodes errorCode) {
        JSONObject error = new JSONObject();
        try {
            error.put("id", errorCode.getId());
            error.put("name", errorCode.name());
            error.put("message", errorCode.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send("playerDataError", error);
    }

    private void send(String action, JSONObject data) {
        ResponseEvent responseEvent = new ResponseEvent();
        responseEvent.setName("playerData");
        responseEvent.setType("playerData");
        responseEvent.setAction(action);
        // Without data, the response keeps the data inherited from Event.
        if (data != null) {
            responseEvent.data = data;
        }
        spilSdk.sendDataToUnity(responseEvent.toJSONString());
    }
}
