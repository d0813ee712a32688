/*
 * Owns a HandlerThread and runs the Runnable carried in each posted Message's obj on it, in queue
 * order; clients get an instance in init. post appends and postAtFront jumps the queue, while
 * cancelMessage drops pending messages by what code. After stop, all three do nothing because
 * handler is null.
 */
package com.pelretro.bpointservice.wrapper;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelretro.log.Logger;

public class MessageDispatcher {
    final String logTag = this.getClass().getSimpleName();
    private android.os.HandlerThread thread = null;
    private android.os.Handler handler = null;

    public MessageDispatcher() {
        thread = new HandlerThread(logTag);
        thread.start();
        handler = new RunnableHandler(thread.getLooper());
    }

    public synchronized void stop() {
        if(thread != null) {
            thread.interrupt();
            thread.quit();
            thread = null;
        }
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            Looper looper = handler.getLooper();
            looper.quit();
            handler = null;
        }
    }

    public synchronized void cancelMessage(int type) {
        Logger.log("Match", "message = " + type);
        if(handler != null) {
            handler.removeMessages(type);
        }
    }

    public synchronized void post(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public synchronized void postAtFront(Message msg) {
        if (handler != null) {
            handler.sendMessageAtFrontOfQueue(msg);
        }
    }

    // Runs the Runnable carried in each message
    static class RunnableHandler extends android.os.Handler {
        public RunnableHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // post re-queues the Runnable on this same looper instead of running it inline, so it
            // runs after messages already waiting. obj must be a Runnable or the cast throws.
            post((Runnable) msg.obj);
            super.handleMessage(msg);
        }
    }
}
