package com.ixdanix.spilsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.response.ResponseEvent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventTrackingTest extends BackendTestSupport {

    @Test
    public void trackedEventReachesBackendWithItsDataAndItsReplyReachesBothListeners() throws Exception {
        List<ResponseEvent> replies = new ArrayList<>();
        List<ResponseEvent> global = new ArrayList<>();
        sdk.setOnEventReceived(global::add);
        sdk.setPluginInformation("unity", "5.6");

        Event event = new Event();
        event.setName("levelComplete");
        event.addCustomData("level", 3);
        sdk.trackEvent(event, replies::add);

        JSONObject data = awaitEvent("levelComplete").getJSONObject("data");
        assertEquals(3, data.getJSONObject("customData").getInt("level"));
        for (String key : new String[]{"uid", "locale", "appVersion", "apiVersion", "pluginName", "pluginVersion",
                "os", "osVersion", "deviceModel", "packageName", "timezoneOffset", "tto", "sessionId"}) {
            assertTrue(key, data.has(key));
        }
        waitFor("the reply", () -> !replies.isEmpty());
        assertEquals("levelComplete", replies.get(0).getName());
        assertEquals(1, global.size());
    }
}
