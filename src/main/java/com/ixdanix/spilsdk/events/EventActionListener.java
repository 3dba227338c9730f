/*
 * Implemented by callers of trackEvent; DataSender invokes onResponse on the main thread.
 */
package com.ixdanix.spilsdk.events;

import com.ixdanix.spilsdk.events.response.ResponseEvent;

/**
 * Receives the backend's response to a tracked event.
 */
public interface EventActionListener {

    void onResponse(ResponseEvent responseEvent);
}
