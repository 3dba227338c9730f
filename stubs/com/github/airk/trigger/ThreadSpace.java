/*
 * Replacement for the Trigger job library (see Trigger): the thread a job's action runs on.
 */
package com.github.airk.trigger;

public enum ThreadSpace {
    BACKGROUND
}
