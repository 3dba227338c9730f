/*
 * Serializes the game data objects with Gson and posts them as JSON to a given address through
 * DataSender.post. Errors are only logged.
 */
package com.ixdanix.spilsdk.data;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.pushnotifications.DataObject;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.util.ArrayList;

/**
 * Posts the game data objects as a JSON array to the push service, off the main thread.
 */
public class GameDataSender {

    private ArrayList<DataObject> dataObjects = new ArrayList<DataObject>();

    public void setDataObjects(ArrayList<DataObject> dataObjects) {
        this.dataObjects = dataObjects;
    }

    public void execute(final String url) {
        // The JSON is built on the caller's thread before the thread starts, so later changes to
        // the list do not alter this send.
        final String json = new Gson().toJson(dataObjects);
        // Each call starts its own thread, so two sends are not ordered the way DataSender's
        // single executor orders events.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataSender.post(url, json, "application/json; charset=UTF-8");
                } catch (Exception e) {
                    LoggingUtil.e("error sending game data " + e.getMessage());
                }
            }
        }).start();
    }
}
