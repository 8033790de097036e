/*
 * Single-consumer message loop: other threads call enqueueMessage or enqueueMessageAtFront, which
 * add to the queue under its monitor and notify. Meanwhile handleRun repeatedly blocks in
 * pollMessage and passes each message to the overridable handleMessage. quit sets the flag and
 * then posts a wake-up message, so the loop sees mQuit after handling that message and exits.
 */
package com.java.wifiquicktrans;

import java.util.LinkedList;

/**
 * 消息线程
 */
public class MessageThread extends ThreadBase {

    /**
     * 消息队列
     */
    private final LinkedList<SimpleMessage> mMessageQueue = new LinkedList<>();

    public MessageThread() {
        super("MessageThread");
    }

    @Override
    public final void handleRun() {
        // mQuit is checked only between messages, so a message already being handled finishes
        // before the loop ends.
        while (!mQuit) {
            SimpleMessage msg = pollMessage();
            handleMessage(msg);
        }
    }

    @Override
    public void quit() {
    	super.quit();
    	// 唤醒消息线程
        enqueueMessage(SimpleMessage.obtainMessage(0, null));
    }

    /**
     * 弹出一条消息
     *
     * @return
     */
    private SimpleMessage pollMessage() {
        while (true) {
            synchronized (mMessageQueue) {
                if (mMessageQueue.isEmpty()) {
                    try {
                        mMessageQueue.wait();
                    } catch (InterruptedException e) {
                    	System.printStackTrace(e);
                    }
                    // Re-check after waking, because wait can return spuriously or after an
                    // interrupt with no message present.
                    continue;
                } else {
                    return mMessageQueue.poll();
                }
            }
        }
    }

    /**
     * 消息入队
     *
     * @param msg
     */
    public final void enqueueMessage(SimpleMessage msg) {
        synchronized (mMessageQueue) {
            mMessageQueue.add(msg);
            mMessageQueue.notifyAll();
        }
    }

    /**
     * 消息插入队头
     *
     * @param msg
     */
    public final void enqueueMessageAtFront(SimpleMessage msg) {
        synchronized (mMessageQueue) {
            // Puts the message ahead of all queued ones, so it is the next one pollMessage
            // returns.
            mMessageQueue.addFirst(msg);
            mMessageQueue.notifyAll();
        }
    }

    public void handleMessage(SimpleMessage msg) {

    }

    /**
     * 线程间消息传递的消息容器类
     */
    public static class SimpleMessage {
        int what;
        int arg1;
        int arg2;
        long arg3;
        String data;
        Object obj;
        Object obj1;
        Object obj2;

        static SimpleMessage obtainMessage(int what, Object obj) {
            SimpleMessage message = new SimpleMessage();
            message.what = what;
            message.obj = obj;
            return message;
        }
    }
}
