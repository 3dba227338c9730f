package com.ixdanix.spilsdk.events;

/**
 * The event sent every 60 seconds while the app runs. It is never queued again on a timeout.
 */
public class HeartbeatEvent extends Event {
}
