/*
 * Uses a LinkedHashMap, so iteration follows first insertion. Adding a key again replaces its
 * value but keeps its place. getValues returns the live map, not a copy.
 */
package com.ixdanix.spilsdk.events;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key-value pairs that Event.setData puts in an event's data, in the order they were added.
 */
public class EventParameters {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void addValues(String key, String value) {
        values.put(key, value);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
