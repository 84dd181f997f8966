/*
 * Reports the device's network type to the game engine as JSON with an action and a data field.
 * onCreate stores a weak reference to the context and registers an EgretNetworkInfoCallback under
 * the "egret.networkInfo" tag. Script requests either get a one-off reply from
 * notifyCurrentNetworkInfo or register a connectivity receiver. That receiver is built with this
 * plugin, and onNetworkChange sends change events. Both paths classify the network through
 * getNetWorkType into one of four strings.
 */
package org.egret.egretframeworknative.plugin.networkinfo;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.EgretPlugin;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfoPlugin implements EgretPlugin {

    private ConnectivityBroadcastReceiver receiver;
    private WeakReference<Context> context;
    private WeakReference<EgretGameEngineBase> gameEngine;
    private String TAG = "egret.networkInfo";
    /**
     * The four possible values of the outgoing data field.
     */
    private static String WIFI = "wifi"  ;
    private static  String MOBILE = "mobile"  ;
    private static  String NONE = "none"  ;
    private static String UNKNOWN = "unknown" ;

    private String	currentNetworkInfo = "init" ;

    public NetworkInfoPlugin(EgretGameEngineBase engine) {
        gameEngine = new WeakReference<EgretGameEngineBase>(engine);
    }

    public Object invokeMethod(Context context, String method, Bundle bundle) {
        return null;
    }

    /**
     * Sends a one-off reply tagged getNetworkInfo, whose data field is a plain string such as
     * "wifi".
     */
    public void notifyCurrentNetworkInfo(){

        if (gameEngine == null || gameEngine.get() == null) {
            EgretContext.warn(TAG, "notifyCurrentNetworkInfo() : gameEngine is lost . ");
            return;
        }
        String networkType = getNetWorkType();
        JSONObject _jsonObj = new JSONObject() ;
        try {
            _jsonObj.put("action", "getNetworkInfo") ;
            _jsonObj.put("data", networkType) ;
            String msg = _jsonObj.toString() ;
            gameEngine.get().callEgretInterface(TAG , msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Context context) {
        // When the engine is gone, the context is never stored, so getNetWorkType later returns
        // "unknown" and registerNetStateReceiver warns and does nothing.
        if (gameEngine == null || gameEngine.get() == null) {
            EgretContext.error(TAG, "onCreate : gameEngine is lost . ");
            return;
        }

        this.context = new WeakReference<Context>(context) ;
        HashMap runtimeInterfaceSet = new HashMap();
        // The map passed to the engine holds only this plugin's callback, keyed by TAG.
        runtimeInterfaceSet.put(TAG, new EgretNetworkInfoCallback(this));
        gameEngine.get().setRuntimeInterfaceSet(runtimeInterfaceSet);
    }

    @Override
    public void onDestory() {
        // The receiver is registered with a single filter, so this one call removes the whole
        // registration.
        if (context != null && context.get() != null && receiver != null) {
            context.get().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Returns early if a receiver already exists, so repeated listen requests register once, for
     * CONNECTIVITY_ACTION only.
     */
    public void registerNetStateReceiver(){

        if (context == null || context.get() == null) {
            EgretContext.warn(TAG, "registerNetStateReceiver() : context is lost . ");
            return;
        }
        if (this.receiver != null) {
            return;
        }
        this.receiver = new ConnectivityBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.get().registerReceiver(this.receiver, filter);

    }

    /**
     * Builds the same payload as notifyCurrentNetworkInfo, but with action
     * listenNetworkInfoChanged, so the script can tell change events from query replies.
     */
    public void onNetworkChange(){
        if (gameEngine == null || gameEngine.get() == null) {
            EgretContext.warn(TAG, "onNetworkChange() : gameEngine is lost . ");
            return;
        }
        String networkType = getNetWorkType();
        JSONObject _jsonObj = new JSONObject() ;
        try {
            _jsonObj.put("action", "listenNetworkInfoChanged") ;
            _jsonObj.put("data", networkType) ;
            String msg = _jsonObj.toString() ;
            gameEngine.get().callEgretInterface(TAG , msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Checks run in order: a lost context or a null manager gives "unknown", no connected network
     * gives "none", and a connected network of TYPE_WIFI gives "wifi". A connected network of any
     * other type is reported as "mobile".
     */
    public String getNetWorkType() {

        if (context == null || context.get() == null) {
            EgretContext.error(TAG, "getNetWorkType() : context is lost . ");
            return  UNKNOWN ;
        }
        ConnectivityManager connectivityManager = getConnectivityManager(context.get());
        if (connectivityManager == null) {
            return UNKNOWN ;
        }
        NetworkInfo networkInfo = getAvailableNetworkInfo(connectivityManager, context.get());
        if (networkInfo == null) {
            return NONE  ;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return WIFI  ;
        }
        return MOBILE  ;
    }


    /**
     * Checks ACCESS_NETWORK_STATE for this app's own package. Without that permission it returns
     * null, so the type is reported as "unknown" rather than "none".
     */
    private ConnectivityManager getConnectivityManager(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()));
        if (permission) {
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } else {
            Log.w("NetworkInfoPlugin", "未提供指定的权限");
            return null;
        }
    }

    /**
     * Returns the first entry, in array order, whose state is CONNECTED. If wifi and mobile are
     * both connected, the reported type depends on which comes first. A null array or no connected
     * entry gives null, which getNetWorkType reports as "none".
     */
    private NetworkInfo getAvailableNetworkInfo(ConnectivityManager connectivityManager, Context context) {
        if (connectivityManager == null) {
            return null;
        }
        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
        if (allNetworkInfo != null) {
            for (int i = 0; i < allNetworkInfo.length; i++) {
                if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return allNetworkInfo[i];
                }
            }
        }
        return null;
    }
}
