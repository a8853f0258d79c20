package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;

/**
 * Registers a subclass's receiver for the given actions, delivered on the given Handler.
 * Registration is done by register(), after the subclass has built its receiver.
 */
public abstract class BaseReceiver {
    private final String mPermission;
    private final Handler mHandler;
    private final IntentFilter mFilter = new IntentFilter();

    /**
     * Must return the same instance on every call, or unregister() won't match what register()
     * added.
     */
    protected abstract BroadcastReceiver getBroadcastReceiver();

    /**
     * A non-null permission must be held by a sender for its broadcast to be delivered.
     */
    public BaseReceiver(DeviceControlServiceCallback callback, String permission, Handler handler, String... actions) {
        mPermission = permission;
        mHandler = handler;
        for (String action : actions) {
            mFilter.addAction(action);
        }
    }

    public void register() {
        // Not exported, so broadcasts sent by other apps are not delivered here.
        DeviceControl.getInstance().registerReceiver(getBroadcastReceiver(), mFilter, mPermission, mHandler, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregister() {
        // Throws IllegalArgumentException if register() was never called.
        DeviceControl.getInstance().unregisterReceiver(getBroadcastReceiver());
    }
}
