package com.ixdanix.spilsdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtil {
  /**
   * Process the GameConfig json and stores the gameconfig in preferences
   * @param configJSON String containing the JSON
   * @param context The application context
   */
  
  public static void processConfigJSON(String configJSON, Context context) {
    LoggingUtil.v("Called ConfigUtil.processConfigJSON(String configJSON, Context context)");
    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

    // A null config is ignored, so the stored "GameConfig" is kept. A non-null string is stored as
    // given, without checking that it parses.
    if (configJSON != null) { 
      // apply() writes to disk in the background but updates the in-memory preferences at once, so
      // a following getConfigValue already sees the new string.
      prefs.edit().putString("GameConfig", configJSON).apply();
    } 
  }
  
  /**
   * Requests the game config by tracking a requestConfig event.
   * @param context The application context
   */
  public static void requestConfig(Context context){
    LoggingUtil.v("Called ConfigUtil.requestConfig(Context context)");
    Event event = new Event();
    event.setName("requestConfig");
    // This only sends the event. Nothing here waits for a response or stores one.
    SpilSdk.getInstance(context).trackEvent(event, null);
  }
  
  /**
   * Retrieve a specific config value by providing a key
   * @param key The key of the config variable
   * @param context The application context
   * @return The config value as a string or null when not present 
   */
  public static String getConfigValue(String key, Context context) {
    LoggingUtil.v("Called ConfigUtil.getConfigValue(String key, Context context)");
    String value = null;
    
    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    String gameConfig = prefs.getString("GameConfig", null);
    
    if(gameConfig != null) {
      try {
        JSONObject jGameConfig = new JSONObject(gameConfig);
        // getString throws for a missing key. That is caught, so a missing key returns null, the
        // same as an unparseable config. Non-string values come back in their string form.
        value = jGameConfig.getString(key);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      // Fall back to the bundled default config and store it
      gameConfig = loadConfigFromAssets(context);
      // The bundled copy is stored before parsing, so later calls read it from preferences. If the
      // asset can't be read, nothing is stored and null is returned.
      if(gameConfig != null){
        prefs.edit().putString("GameConfig", gameConfig).apply(); 
        try {
          JSONObject jGameConfig = new JSONObject(gameConfig);
          value = jGameConfig.getString(key);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      
    }

    return value;
  }
  
  
  /**
   * Retrieve all stored gameConfiguration data
   * @param context The application context
   * @return The config json as a string or null when not present 
   */
  public static String getConfigAll(Context context) {
    LoggingUtil.v("Called ConfigUtil.getConfigAll(Context context)");
    String gameConfig = null;
    String value = null;
    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    gameConfig = prefs.getString("GameConfig", null);
    if(gameConfig != null) {
      try {
        JSONObject jGameConfig = new JSONObject(gameConfig);
        // The parse makes an unparseable stored config return null. The re-serialised text can
        // differ from the stored text in spacing and key order.
        value = jGameConfig.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      // Fall back to the bundled default config and store it
      gameConfig = loadConfigFromAssets(context);
      if(gameConfig != null){
        prefs.edit().putString("GameConfig", gameConfig).apply(); 
        try {
          JSONObject jGameConfig = new JSONObject(gameConfig);
          value = jGameConfig.toString();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      
    }
    
    return value;
  }
  
  
  /**
   * Reads the bundled "defaultGameConfig.json" as UTF-8. Returns null when the asset cannot be
   * opened or read.
   */
  private static String loadConfigFromAssets(Context context) {
    LoggingUtil.v("Called ConfigUtil.loadConfigFromAssets(Context context)");
    String json = null;
    try {
      InputStream is = context.getAssets().open("defaultGameConfig.json");
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      json = new String(buffer, "UTF-8");
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return json;
  }

}
