/*
 * Turns a generic response event into ad provider settings. The action chooses the path: for init,
 * each provider listed under data.providers yields a settings object with its ids and optional
 * targeting; for show, the one named provider yields an object carrying only the ad type. The
 * three objects start null and stay null for providers the response does not mention, so callers
 * check each getter for null. Name, type, action and data are copied from the source event last.
 */
package com.ixdanix.spilsdk.events.response;

import com.ixdanix.spilsdk.ads.chartboost.ChartBoostObject;
import com.ixdanix.spilsdk.ads.dfp.DFPObject;
import com.ixdanix.spilsdk.ads.fyber.FyberObject;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AdvertisementResponseEvent extends ResponseEvent{

  private DFPObject dfpObject = null;
  private FyberObject fyberObject = null;
  private ChartBoostObject chartBoostObject = null;
  
  public AdvertisementResponseEvent(ResponseEvent responseEvent){
    LoggingUtil.v("Called AdvertisementResponseEvent.constructor(ResponseEvent responseEvent)");
    try{

      // Init route
      if(responseEvent.getAction().toLowerCase().trim().equals("init")){

        // A missing providers object or a missing required field throws here or below; the catch
        // then skips every later step, including later providers and the copying of name, type,
        // action and data.
        JSONObject providers = responseEvent.data.getJSONObject("providers");

        // DFP
        if(providers.has("DFP")){
          String adUnitID = "";
          Map<String, String> customTargeting = null;

          adUnitID = providers.getJSONObject("DFP").getString("adUnitID");
          // Add targeting
          if(providers.getJSONObject("DFP").has("targeting")){
            customTargeting = new HashMap<String, String>();

            JSONObject targeting = providers.getJSONObject("DFP").getJSONObject("targeting");
            Iterator<String> keys = targeting.keys();
            while(keys.hasNext()) {
              String key = keys.next();
              String value = targeting.getString(key);
              customTargeting.put(key, value);
            }
          }

          // On init DFP gets only its ad unit id and targeting; its ad type stays null.
          this.dfpObject = new DFPObject(adUnitID, null, customTargeting);
        }

        // "Fyber":
        // {"appId": "111", "securityToken": "22", "targeting":{"key":"value"}}

        // Fyber
        if(providers.has("Fyber")){
          String appID = "";
          String securityToken = "";
          // Init carries no ad type, so Fyber gets an empty string here.
          String adType = "";
          Map<String, String> customTargeting = null;

          appID = providers.getJSONObject("Fyber").getString("appId");
          securityToken = providers.getJSONObject("Fyber").getString("securityToken");

          // Add targeting
          if(providers.getJSONObject("Fyber").has("targeting")){
            customTargeting = new HashMap<String, String>();

            JSONObject targeting = providers.getJSONObject("Fyber").getJSONObject("targeting");
            Iterator<String> keys = targeting.keys();
            while(keys.hasNext()) {
              String key = keys.next();
              String value = targeting.getString(key);
              customTargeting.put(key, value);
            }
          }

          this.fyberObject = new FyberObject(appID, securityToken, adType, customTargeting);
        }

        // "Chartboost":
        // {"appId": "111", "appSignature": "22"}
        // Both "Chartboost" and "ChartBoost" spellings are accepted.

        // Chartboost
        if(providers.has("Chartboost")){
          String appID = "";
          String appSignature = "";
          String adType = "";

          appID = providers.getJSONObject("Chartboost").getString("appId");
          appSignature = providers.getJSONObject("Chartboost").getString("appSignature");

          // Parental gate is false on init; only the show route reads it from the response.
          this.chartBoostObject = new ChartBoostObject(appID, appSignature, adType, false);
        }
        else if(providers.has("ChartBoost")){
          String appID = "";
          String appSignature = "";
          String adType = "";

          appID = providers.getJSONObject("ChartBoost").getString("appId");
          appSignature = providers.getJSONObject("ChartBoost").getString("appSignature");

          this.chartBoostObject = new ChartBoostObject(appID, appSignature, adType, false);
        }

      }

      // Show route
      else if(responseEvent.getAction().toLowerCase().trim().equals("show")){

        String provider = responseEvent.data.getString("provider");

        // DFP
        if(provider.toLowerCase().trim().equals("dfp")){
          String adType = responseEvent.data.getString("adType");

          this.dfpObject = new DFPObject(null, adType, null);
        }

        // Fyber
        else if(provider.toLowerCase().trim().equals("fyber")){
          String adType = responseEvent.data.getString("adType");

          this.fyberObject = new FyberObject(null, null, adType, null);
        }

        // Chartboost
        else if(provider.toLowerCase().trim().equals("chartboost")){
          String adType = responseEvent.data.getString("adType");
          boolean parentalGate = false;

          // parentalGate is optional and defaults to false when absent.
          if(responseEvent.data.has("parentalGate")){
            parentalGate = responseEvent.data.getBoolean("parentalGate");
          }

          this.chartBoostObject = new ChartBoostObject(null, null, adType, parentalGate);
        }
      }

      // These copies run only if every lookup above succeeded.
      this.setName(responseEvent.getName());
      this.setType(responseEvent.getType());
      this.setAction(responseEvent.getAction());
      this.data = responseEvent.data;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public DFPObject getDfpObject() {
    return this.dfpObject;
  }

  public void setDfpObject(DFPObject dfpObject) {
    this.dfpObject = dfpObject;
  }

  public FyberObject getFyberObject() {
    return this.fyberObject;
  }

  public void setFyberObject(FyberObject fyberObject) {
    this.fyberObject = fyberObject;
  }

  public ChartBoostObject getChartBoostObject() {
    return this.chartBoostObject;
  }

  public void setChartBoostObject(ChartBoostObject chartBoostObject) {
    this.chartBoostObject = chartBoostObject;
  }

}
