package com.ixdanix.spilsdk.data;

import android.content.Context;
import android.util.Log;

import com.github.airk.trigger.Action;
import com.github.airk.trigger.Job;
import com.github.airk.trigger.ThreadSpace;
import com.github.airk.trigger.Trigger;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;

public class DataSenderJob {
	
	/**
	 * Creates a job which will be executed. Issues can be: not having connection, connection problems, backend is down.
	 * The Trigger library will take care for re-trying when conditions are met.
	 * @param context, the context whose settings name the backend
	 * @param trigger, the Trigger the job is scheduled on
	 * @param event, the event to send
	 * @param actionListener, listener receiving the response
	 */
	public static void addJob(final Context context, Trigger trigger, Event event, final EventActionListener actionListener){
		
		// Built once when the job is scheduled, so every retry sends the same data and ts values.
		final String body = "name="+event.getName()+"&data="+event.getData()+"&ts="+event.getTimestamp()+"&queued="+event.isQueued();
		Log.i("SpilSDKEvent", body);
		
		// Deadline is one week from now
		Job job = new Job(event.getEventId(), new Action() {
			@Override
			protected void act() {
				
				// A new DataSender is created on each run, so a retry never reuses an earlier
				// instance.
				DataSender dataSender = new DataSender(context);
				dataSender.setActionListener(actionListener);
				dataSender.execute(body);
				
			}
		}).networkType(1).deadline(System.currentTimeMillis() + 604800000L).attachOn(ThreadSpace.BACKGROUND);
		
		trigger.schedule(job);
		
	}

}
