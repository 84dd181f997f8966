package org.egret.egretframeworknative.plugin.deviceinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each battery broadcast it receives to the plugin that registered it.
 */
class DeviceInfoBroadcastReceiver extends BroadcastReceiver {

    private DeviceInfoPlugin plugin;

    DeviceInfoBroadcastReceiver(DeviceInfoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        plugin.onDeviceInfoChange(intent);
    }
}
