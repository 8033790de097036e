/*
 * Thread base whose quit() only sets a volatile flag that run loops poll.
 */
package com.java.wifiquicktrans;

public abstract class DiscoverThread extends Thread {
    protected volatile boolean mQuit = false;

    public void quit() {
        mQuit = true;
    }
}
