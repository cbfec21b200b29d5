package com.belrito.android.helpers;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * <i>DeferredMessageHandler.java</i>
 * 
 * <p>
 * <code>DeferredMessageHandler</code> extends <code>Handler</code> to provide a base class for handling
 * platform messages that need to be queued. Class provides methods to allow the handler to
 * be in a queueing or not queueing state. While queueing is enabled, a message is added to an
 * internal queue when <code>shouldQueue</code> accepts it and dropped otherwise.
 * <p>
 * 
 * @see Handler
 */
public abstract class DeferredMessageHandler extends Handler {

    private boolean queueing = true;
    private final Vector<Message> queued = new Vector<Message>();

    /**
     * Default constructor
     */
    public DeferredMessageHandler(){
        super();
    }
    
    @Override
    public final void handleMessage(Message msg){
        // While queueing, messages that shouldQueue rejects are dropped and never processed.
        if (queueing) {
            if (shouldQueue(msg)) {
                // The message is copied because the Looper recycles the original after
                // handleMessage returns.
                Message tempMessage = new Message();
                tempMessage.copyFrom(msg);
                queued.add(tempMessage);
            }
        } else {
        	processMessage(msg);
        }
    }
    
    /**
     * Starts queueing of messages. Messages are added to a message queue until
     * <code>stopQueueing()</code> is called.
     **/
    public final void startQueueing(){
    	queueing = true;
    }

    /**
     * Stops queueing of messages and resends the queued ones.
     **/
    public final void stopQueueing(){
        // The flag must be cleared before resending. Resent messages come back through
        // handleMessage, and if queueing were still on they would be queued again.
        queueing = false;
        while (queued.size() > 0) {
            Message msg = queued.elementAt(0);
            queued.removeElementAt(0);
            // Queued messages are resent in arrival order, behind any messages already waiting in
            // the looper.
            sendMessage(msg);
        }
    }

    /**
     * Should queue a message?
     * @return true if message should be queued
     */
    protected abstract boolean shouldQueue(Message msg);
    
    /**
     * Process a message.
     */
    protected abstract void processMessage(Message msg);
}
