package com.ixdanix.spilsdk;

import android.os.Bundle;

import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.EventParameters;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.pushnotifications.GameDataManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used by the SDK for Unity Package
 * 
 *
 */
public class SpilActivity extends UnityPlayerNativeActivity{

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // Reported after super.onCreate and paired with reportActivityStop in onDestroy, so start
        // and stop calls stay balanced.
        SpilSdk.getInstance(this).reportActivityStart();
        
        Bundle extras = getIntent().getExtras();
    	
    	if(extras != null){
    		// Only launch intents that carry a uniqueID extra are confirmed to the backend;
    		// intents without one skip the confirmation.
    		String uniqueID = getIntent().getExtras().getString("uniqueID");
    		if(uniqueID != null)
    			sendNotificationConfirm(uniqueID);
    	}
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    SpilSdk.getInstance(this).reportActivityStop();
	}
	
	/** 
	 * Register the device with the Spil Backend service
	 * @param projectID, the project which the registration should be assigned to
	 */
	public void registerDevice(String projectID){
		SpilSdk.getInstance(this).registerDevice(projectID);
	}

	
	/**
	 * Creates the event and sends it to the sdk to be processed and sent to the backend service
	 * @param eventName, name of event to track
	 * @param params, HashMap containing the parameters of the event
	 */
	public void trackEvent(String eventName, HashMap<String, String> params){
		
		EventParameters evParams = new EventParameters();

		// uid and packageName are added before the caller's params, so callers cannot leave them
		// out.
		evParams.addValues("uid", SpilSdk.getInstance(getParent()).getSpilUID());
		evParams.addValues("packageName", getApplicationContext().getPackageName());
		
		if(params!=null && !params.isEmpty()){
			for(Map.Entry<String, String> entry : params.entrySet()){
				evParams.addValues(entry.getKey(), entry.getValue());
			}
		}
		
		Event event = new Event();
		event.setName(eventName);
		event.setData(evParams);
		
		// Every response is turned into JSON and sent to the Unity object "SpilSDK" through
		// OnResponseReceived. Renaming either of them stops the Unity side from getting responses.
		SpilSdk.getInstance(getParent()).trackEvent(event, new EventActionListener() {
			
			@Override
			public void onResponse(ResponseEvent response) {
				UnityPlayer.UnitySendMessage("SpilSDK", "OnResponseReceived",
						response.toJSONString());
			}
		});
	}
	
	/**
	 * calls a method in the SDK which updates the GameData values on the Spil Backend
	 * @param data, HashMap containing the GameData keys and values
	 */
	public void updateGameData(HashMap<String, String> data){
	    // A null map is ignored, while an empty map is still passed on.
	    if(data !=null){
            GameDataManager.updateValues(this, data);
        }
	}
	
	/**
	 * Calls a method in the SDK which enables the push notifications
	 */
	public void enableNotifications(){
		SpilSdk.getInstance(this).enableNotifications();
	}
	
	/**
	 * Calls a method in the SDK which disables the push notifications
	 */
	public void disableNotification(){
		SpilSdk.getInstance(this).disableNotifications();
	}
	
	/**
	 * Send notification confirm to let the backend know that it was delivered.
	 * @param uniqueID, id of the delivered notification
	 */
	public void sendNotificationConfirm(String uniqueID){
		SpilSdk.getInstance(this).sendNotificationEvent(uniqueID, "notificationConfirmed");
	}

}
