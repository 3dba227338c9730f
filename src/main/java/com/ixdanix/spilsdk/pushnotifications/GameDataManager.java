/*
 * Turns a map of game data into one record per key, each tagged with the device's stored
 * registration ID and the app's package name. It then hands all the records to one GameDataSender
 * task as a single list, which it runs with the target URL.
 */
package com.ixdanix.spilsdk.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdanix.spilsdk.data.GameDataSender;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GameDataManager {
    
    private static String URL = "https://pushservice.example/app/GameDataServlet";
    
    /**
     * data must not be null. Every entry goes to the setting "pushServiceUrl", URL by default, in a single batch, and an empty map sends an
     * empty list.
     */
    public static void updateValues(UnityPlayerNativeActivity context, HashMap<String, String> data){
        
        ArrayList<DataObject> dataValues = new ArrayList<DataObject>();
        
        // The preference file is named after the package; it supplies both the device ID and the
        // target URL.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // When no "regID" is stored, each record carries a null device ID; the batch is still
        // sent.
        String deviceId = prefs.getString("regID", null);
        
        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> pairs = iterator.next();
            // A map with three keys yields three records that share one device ID.
            DataObject dataObject = new DataObject();
            dataObject.setDeviceId(deviceId);
            dataObject.setPackageName(context.getPackageName());
            dataObject.setKey(pairs.getKey());
            dataObject.setValue(pairs.getValue());
            dataValues.add(dataObject);
        }

        GameDataSender task = new GameDataSender();
        task.setDataObjects(dataValues);
        task.execute(prefs.getString("pushServiceUrl", URL));
        
    }
}
