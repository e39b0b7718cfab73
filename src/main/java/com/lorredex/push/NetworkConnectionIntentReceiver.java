/*
 * Registers itself for connectivity-change broadcasts as soon as it is built. It forwards each
 * broadcast to a NetworkChangeListener while holding a partial wake lock. unregister removes it
 * from the same context it was registered on.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;

public class NetworkConnectionIntentReceiver extends BroadcastReceiver {

    private NetworkChangeListener listener;
    private Context context;

    public NetworkConnectionIntentReceiver(Context ctx, NetworkChangeListener listener) {
        this.listener = listener;
        this.context = ctx;
        ctx.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context ctx, Intent intent) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BROKER");
        // The partial wake lock keeps the CPU running until the listener returns.
        wl.acquire();
        listener.onChange(ctx, intent);
        wl.release();
    }

    public void unregister(){
        context.unregisterReceiver(this);
    }
}
