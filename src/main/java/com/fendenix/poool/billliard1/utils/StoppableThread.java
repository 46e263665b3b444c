/*
 * Thread with a volatile running flag, initially true; setRunning changes it visibly across
 * threads without interrupting the thread.
 */
package com.fendenix.poool.billliard1.utils;

public class StoppableThread extends Thread {

    protected volatile boolean running = true;

    public StoppableThread() {
        super();
    }

    public StoppableThread(Runnable target) {
        super(target);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

}
