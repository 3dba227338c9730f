/*
 * Holds one tracked event: a random id, a name, a creation timestamp, a queued flag and two JSON
 * objects, data and customData. Callers fill it with the add methods or setData, and getData()
 * merges both objects into the single JSON string that is sent, with customData nested under its
 * own key. Every add and get method catches its own exceptions and logs them, so a bad key or
 * value never reaches the caller.
 */
package com.ixdanix.spilsdk.events;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event {

  // Generic tag for this class
  private static String TAG = Event.class.getSimpleName();
  
  private boolean queued = false;
  public JSONObject data, customData;
  private String eventId, name;
  /**
   * Set once when the object is created, so it records creation time rather than send time unless
   * setTimestamp overwrites it.
   */
  private long timestamp = System.currentTimeMillis();
  
  
  public Event() {
    LoggingUtil.v("Called Event.constructor()");
    // Each new event gets its own random UUID string as its id.
    setEventId(UUID.randomUUID().toString());
    data = new JSONObject();
    customData = new JSONObject();
  }  

  
  public static String getTAG() {
    return TAG;
  }

  public static void setTAG(String tAG) {
    LoggingUtil.v("Called Event.setTAG(String TAG)");
    TAG = tAG;
  }
    
  public void addData(String key, String value) {
    try {
      // data is public and may have been set to null from outside, so each add recreates it before
      // putting; a put with an existing key replaces the old value.
      if (data == null) {
        data = new JSONObject();
      }
      data.put(key, value);
    } catch (Exception e) {
      LoggingUtil.e("error adding data " + e.getMessage());
    }
  }
  
  public void addData(String key, JSONObject value) {
    try {
      if (data == null) {
        data = new JSONObject();
      }
      data.put(key, value);
    } catch (Exception e) {
      LoggingUtil.e("error adding data " + e.getMessage());
    }
  }
  
  public void addCustomData(String key, String value) {
    try {
      if (customData == null) {
        customData = new JSONObject();
      }
      customData.put(key, value);
    } catch (Exception e) {
      LoggingUtil.e("error adding data " + e.getMessage());
    }
  }
  
  public void addCustomData(String key, int value) {
    try {
      if (customData == null) {
        customData = new JSONObject();
      }
      customData.put(key, value);
    } catch (Exception e) {
      LoggingUtil.e("error adding data " + e.getMessage());
    }
  }
  
  public void addCustomData(String key, JSONObject value) {
    try {
      if (customData == null) {
        customData = new JSONObject();
      }
      customData.put(key, value);
    } catch (Exception e) {
      LoggingUtil.e("error adding data " + e.getMessage());
    }
  }
  
  public void addCustomData(String key, JSONArray value) {
    try {
      if (customData == null) {
        customData = new JSONObject();
      }
      customData.put(key, value);
    } catch (Exception e) {
      LoggingUtil.e("error adding data " + e.getMessage());
    }
  }
  
  /**
   * Returns null both when the key is absent and when reading it throws, so null does not tell
   * these two cases apart.
   */
  public String getData(String key) {
    try {
      if((data == null) || !data.has(key)){
        return null;
      }
      return data.getString(key);
    } catch (Exception e) {
      LoggingUtil.e("error getting data " + e.getMessage());
    }
    return null;
  }
  
  /**
   * The data as sent to the backend: the data with the customData under "customData".
   */
  public String getData() {
    JSONObject sent = new JSONObject();
    try {
      if (data != null) {
        // Copies data through its string form, so putting customData below changes only the copy
        // and not the event's own data.
        sent = new JSONObject(data.toString());
      }
      if (customData != null) {
        // customData replaces any data entry also named customData. Example: data {"a":"1"} and
        // customData {"b":2} give {"a":"1","customData":{"b":2}}.
        sent.put("customData", customData);
      }
    } catch (Exception e) {
      LoggingUtil.e("error getting data " + e.getMessage());
    }
    return sent.toString();
  }

  public void setData(EventParameters parameters) {
    // Each entry goes through addData(String, String), so entries merge into existing data and
    // replace same-named keys.
    for (java.util.Map.Entry<String, String> entry : parameters.getValues().entrySet()) {
      addData(entry.getKey(), entry.getValue());
    }
  }

  public String getCustomData(String key) {
    try {
      if((customData == null) || !customData.has(key)){
        return null;
      }
      return customData.getString(key);
    } catch (Exception e) {
      LoggingUtil.e("error getting data " + e.getMessage());
    }
    return null;
  }
  
  

  public String getName() {
    return name;
  }



  public void setName(String name) {
    this.name = name;
  }



  public String getEventId() {
    return eventId;
  }


  public void setEventId(String eventId) {
    this.eventId = eventId;
  }
  
  public boolean isQueued() {
    return queued;
  }

  public void setQueued(boolean queued) {
    this.queued = queued;
  }

  public long getTimestamp() {
    return timestamp;
  }
  
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
  

}
