/*
 * Replacement for the Trigger job library, which no registry here serves. It runs each scheduled
 * job's action once, on a background thread, while a network is connected (when the job needs
 * one) and before the job's deadline. Jobs waiting for a network run when a connectivity change
 * brings one. cancel drops a job that has not run yet.
 */
package com.github.airk.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Trigger {

    private static Trigger instance;

    private final Context context;
    private final Map<String, Job> pending = new LinkedHashMap<String, Job>();
    // One thread, so jobs run in the order they became ready.
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    private Trigger(Context context) {
        this.context = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runReadyJobs();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * One Trigger for each application.
     */
    public static synchronized Trigger getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new Trigger(application);
        }
        return instance;
    }

    /**
     * A job with the id of one still waiting replaces it.
     */
    public void schedule(Job job) {
        synchronized (pending) {
            pending.put(job.id, job);
        }
        runReadyJobs();
    }

    public void cancel(String id) {
        synchronized (pending) {
            pending.remove(id);
        }
    }

    private void runReadyJobs() {
        boolean connected = isConnected();
        synchronized (pending) {
            for (Iterator<Job> iterator = pending.values().iterator(); iterator.hasNext(); ) {
                final Job job = iterator.next();
                if (job.deadline > 0 && System.currentTimeMillis() > job.deadline) {
                    iterator.remove();
                } else if (!job.submitted && (job.networkType == 0 || connected)) {
                    job.submitted = true;
                    background.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (pending) {
                                // A job cancelled or replaced meanwhile does not run.
                                if (pending.get(job.id) != job) {
                                    return;
                                }
                                pending.remove(job.id);
                            }
                            job.action.act();
                        }
                    });
                }
            }
        }
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
