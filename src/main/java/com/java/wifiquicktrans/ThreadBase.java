/*
 * Thread base whose final run wraps the subclass handleRun between start and stop debug prints.
 * quit only sets the volatile mQuit flag, which subclasses must poll to end handleRun.
 */
package com.java.wifiquicktrans;

/**
 * 线程基础类，为线程添加便于控制、调试的功能
 */
public abstract class ThreadBase extends Thread {

    private static final String TAG = "ThreadBase";

    private String mName;

    protected volatile boolean mQuit = false;
    
    /**
     * 使用名称构造一个线程
     * 
     * @param name
     *            线程的名称
     */
    public ThreadBase(String name) {
        mName = name;
    }

    /**
     * 停止线程
     */
    public void quit() {
        mQuit = true;
    }

    @Override
    public final void run() {
    	System.print(mName + "started -->");
        handleRun();
        System.print(mName + "stopped <--");
    }

    /**
     * 线程实现 启动后自动执行
     */
    protected abstract void handleRun();

}
