/*
 * Replacement for the Trigger job library (see Trigger): a job, its action and the conditions
 * under which it runs. A network type other than 0 needs a connected network; a deadline of 0
 * never passes.
 */
package com.github.airk.trigger;

public class Job {

    final String id;
    final Action action;
    int networkType = 0;
    long deadline = 0;
    ThreadSpace threadSpace = ThreadSpace.BACKGROUND;
    boolean submitted = false;

    public Job(String id, Action action) {
        this.id = id;
        this.action = action;
    }

    public Job networkType(int networkType) {
        this.networkType = networkType;
        return this;
    }

    public Job deadline(long deadline) {
        this.deadline = deadline;
        return this;
    }

    public Job attachOn(ThreadSpace threadSpace) {
        this.threadSpace = threadSpace;
        return this;
    }
}
