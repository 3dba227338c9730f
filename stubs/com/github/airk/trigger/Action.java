/*
 * Replacement for the Trigger job library (see Trigger): the work a job does.
 */
package com.github.airk.trigger;

public abstract class Action {

    protected abstract void act();
}
