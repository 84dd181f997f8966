/*
 * Checks the network info plugin using the harness from DeviceInfoPluginTest. When the script
 * asks, it gets "mobile", "wifi" or "none" depending on which of the two shadowed networks is
 * connected. Connectivity broadcasts are forwarded only after listenNetworkInfoChanged, and
 * without the network state permission the answer becomes "unknown".
 */
package org.egret.egretframeworknative.plugin.networkinfo;

import static org.egret.egretframeworknative.plugin.deviceinfo.DeviceInfoPluginTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoPluginTest {

    private EgretGameEngine engine;

    @After
    public void tearDown() {
        // Uses the shared stop, which also restores the uncaught handler that start saved.
        stop(engine);
    }

    private static void connect(ShadowConnectivityManager cm, boolean mobile, boolean wifi) {
        // Both types are set on every call so that no state from the previous step remains:
        // connect(cm, false, true) leaves mobile disconnected and wifi connected.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
    }

    private static NetworkInfo info(int type, boolean up) {
        // Each network is available with subtype 0 and no detailed state; only the state differs,
        // CONNECTED or DISCONNECTED.
        return ShadowNetworkInfo.newInstance(null, type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static void expect(String type) throws Exception {
        send("egret.networkInfo", "{\"action\":\"getNetworkInfo\"}");
        // Sends one query and requires exactly one reply; for example, expect("wifi") needs
        // [{"action":"getNetworkInfo","data":"wifi"}]. Because posted also clears the record, each
        // call starts fresh.
        assertEquals("[{\"action\":\"getNetworkInfo\",\"data\":\"" + type + "\"}]", posted("egret.networkInfo").toString());
    }

    @Test
    public void answersNetworkTypeAndSendsChanges() throws Exception {
        engine = start();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        connect(cm, true, false);
        expect("mobile");
        connect(cm, false, true);
        expect("wifi");
        connect(cm, false, false);
        // With neither network connected, the type is "none".
        expect("none");

        // Not listening yet: a connectivity broadcast sends nothing.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, posted("egret.networkInfo").size());

        send("egret.networkInfo", "{\"action\":\"listenNetworkInfoChanged\"}");
        connect(cm, false, true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[{\"action\":\"listenNetworkInfoChanged\",\"data\":\"wifi\"}]", posted("egret.networkInfo").toString());

        // Without the network state permission the type is unknown.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        expect("unknown");
    }
}
