/*
 * Sends events to the backend. execute reads the backend address at call time, queues the POST on
 * one shared background thread, parses the reply into a ResponseEvent and posts it to the listener
 * on the main thread. post is the shared HTTP step, also used by GameDataSender. Any failure,
 * whether network, status or JSON, is only logged, so a listener may never be called.
 */
package com.ixdanix.spilsdk.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts an event body to the backend off the main thread and hands the reply, as a ResponseEvent,
 * to the listener on the main thread. The backend's address is the setting "backendUrl" in the
 * package-named preferences. A failed send hands nothing on.
 */
public class DataSender {

    /**
     * Used when the preferences hold no "backendUrl".
     */
    public static final String BACKEND_URL = "https://backend.example/v1/native-events/event";

    // One thread for all sends, so events reach the backend in the order they were sent.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;
    private EventActionListener actionListener;

    public DataSender(Context context) {
        this.context = context;
    }

    public void setActionListener(EventActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void execute(final String body) {
        // The address is read when execute is called, so a changed setting affects later sends but
        // not ones already queued.
        final String url = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("backendUrl", BACKEND_URL);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body is posted as given; execute does no form encoding of its own.
                    final ResponseEvent responseEvent = ResponseEvent.fromJSON(post(url, body, "application/x-www-form-urlencoded; charset=UTF-8"));
                    // The listener is read when the reply arrives. If none is set by then, the
                    // reply is dropped.
                    if (actionListener != null) {
                        // Hands the reply to the main thread, so listeners can touch UI and SDK
                        // state from there.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                actionListener.onResponse(responseEvent);
                            }
                        });
                    }
                } catch (Exception e) {
                    LoggingUtil.e("error sending event " + e.getMessage());
                }
            }
        });
    }

    /**
     * Posts the body as the given content type and returns the reply's text. A reply other than 200 throws.
     */
    static String post(String url, String body, String contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each of connect and read gives up after 10 seconds and throws, which execute then
            // logs.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            // The request body must be complete before getResponseCode sends it and waits for the
            // status.
            out.close();
            // Any status but 200 throws. A 500, for example, fails with "backend answered 500" and
            // no reply is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("backend answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            // Runs after success and after every throw, releasing the connection either way.
            connection.disconnect();
        }
    }
}
