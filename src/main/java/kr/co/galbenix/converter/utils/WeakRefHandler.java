/*
 * Handler that passes each message to a callback held only through a weak reference, so queued
 * messages don't keep the callback alive. Once the callback is collected, messages are dropped.
 */
package kr.co.galbenix.converter.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakRefHandler<T extends Handler.Callback> extends Handler {
    public final WeakReference<T> mHandlerReference;

    public WeakRefHandler(T callback) {
        mHandlerReference = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        T callback = mHandlerReference.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
