package org.egret.egretframeworknative.plugin.networkinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the plugin that registered it whenever connectivity changes; the plugin reads the new
 * state itself.
 */
class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    private NetworkInfoPlugin plugin;

    ConnectivityBroadcastReceiver(NetworkInfoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        plugin.onNetworkChange();
    }
}
