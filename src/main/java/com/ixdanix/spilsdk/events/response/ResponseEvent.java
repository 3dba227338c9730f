/*
 * Models a backend reply, or a reply built inside the SDK, as a name plus type, action and data.
 * fromJSON parses the backend's text. toJSONString serializes it back for Unity, as
 * PlayerDataCallbacks and SpilSdk.sendDataToUnity use it.
 */
package com.ixdanix.spilsdk.events.response;

import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response from the backend, or one made by the SDK: its name, type, action and data.
 */
public class ResponseEvent extends Event {

    private String type, action;

    /**
     * Builds a response from the backend's JSON reply. Missing fields stay null, and a missing
     * data object leaves the data empty.
     */
    public static ResponseEvent fromJSON(String json) throws JSONException {
        JSONObject reply = new JSONObject(json);
        ResponseEvent responseEvent = new ResponseEvent();
        responseEvent.setName(reply.optString("name", null));
        responseEvent.setType(reply.optString("type", null));
        responseEvent.setAction(reply.optString("action", null));
        // Only a JSON object replaces data. An array or string under "data" leaves the data
        // inherited from Event as it was.
        if (reply.optJSONObject("data") != null) {
            responseEvent.data = reply.getJSONObject("data");
        }
        return responseEvent;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", getName());
            json.put("type", type);
            json.put("action", action);
            json.put("data", data);
        } catch (JSONException e) {
            LoggingUtil.e("error building response json " + e.getMessage());
        }
        return json.toString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
