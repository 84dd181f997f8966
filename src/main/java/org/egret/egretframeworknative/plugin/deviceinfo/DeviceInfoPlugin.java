/*
 * Reports the battery's charging state and charge level to the game engine as JSON messages.
 * onCreate stores a weak reference to the context and passes the engine a map holding an
 * EgretDeviceInfoCallback under the "egret.deviceInfo" tag. That callback sends script requests
 * either to a one-off battery report or to registering a receiver for low and okay battery
 * broadcasts. Both report paths read the sticky battery-changed intent and send the same three
 * fields, told apart only by the action value. Both also depend on the context stored by onCreate,
 * so onCreate must run first.
 */
package org.egret.egretframeworknative.plugin.deviceinfo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.EgretPlugin;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoPlugin implements EgretPlugin {

    /**
     * Set once by registerDeviceInfoReceiver, where a non-null value stops a second registration;
     * onDestory unregisters it.
     */
    private DeviceInfoBroadcastReceiver receiver;
    /**
     * Both references are weak so the plugin does not keep the context or engine alive, and every
     * use re-checks get() for null.
     */
    private WeakReference<Context> context;
    private WeakReference<EgretGameEngineBase> gameEngine;
    /**
     * Used as the log tag, as the key the callback is registered under, and as the channel name
     * for every outgoing message.
     */
    private String TAG = "egret.deviceInfo";

    /**
     * These action values are written into outgoing JSON and equal the literals
     * EgretDeviceInfoCallback compares against, so renaming only one side breaks the routing.
     */
    private String EVTTAG_LISTEN = "listenDeviceInfoChanged" ;
    private String EVTTAG_GETINFO  = "getCurrentBatteryInfo";


    private String JSON_STRING_ACTION = "action" ;
    private String JSON_STRING_DEVICECHARGING = "deviceCharging" ;
    private String JSON_STRING_LEVEL = "deviceLevel" ;

    public DeviceInfoPlugin(EgretGameEngineBase engine) {
        gameEngine = new WeakReference<EgretGameEngineBase>(engine);
    }

    public Object invokeMethod(Context context, String method, Bundle bundle) {
        return null;

    }

    /**
     * Passing a null receiver to registerReceiver returns the current sticky battery-changed
     * intent without registering anything. If level or scale is missing, both read as -1, and the
     * method warns and sends nothing.
     */
    public void notifyCurrentBatteryInfo(){
        if (context == null || context.get() == null) {
            EgretContext.warn(TAG, "registerDeviceStateReceiver() : context is lost . ");
            return;
        }
        Intent batteryInfoIntent = context.get().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            EgretContext.warn(TAG, "registerDeviceStateReceiver() : context is lost . ");
            return;
        }
        // The level is a fraction of the scale: level 45 with scale 100 gives 0.45, sent as "45";
        // level 3 with scale 4 gives 0.75, sent as "75". The int cast truncates, so 0.459 becomes
        // "45".
        float batteryFraction = level / (float) scale ;

        // A full battery counts as charging along with the charging status; every other status
        // gives false.
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);
        JSONObject _jsonObj = new JSONObject() ;
        try{
            _jsonObj.put(JSON_STRING_ACTION , EVTTAG_GETINFO) ;
            // Both values go out as strings, "true" or "false" and a decimal such as "45", not as
            // a JSON boolean or number.
            _jsonObj.put(JSON_STRING_DEVICECHARGING , String.valueOf(isCharging)) ;
            _jsonObj.put(JSON_STRING_LEVEL , String.valueOf((int)(batteryFraction * 100))) ;
            String msg = _jsonObj.toString() ;
            // Sent on the same TAG channel as change events, so only the action field tells the
            // script which one it received.
            gameEngine.get().callEgretInterface(TAG , msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onCreate(Context context) {
        // When the engine is gone, the context is never stored, so every later call that needs the
        // context warns and returns.
        if (gameEngine == null || gameEngine.get() == null) {
            EgretContext.error(TAG, "onCreate : gameEngine is lost . ");
            return;
        }

        this.context = new WeakReference<Context>(context) ;
        // The map handed to the engine holds just this plugin's callback, keyed by TAG.
        HashMap runtimeInterfaceSet = new HashMap();
        runtimeInterfaceSet.put(TAG, new EgretDeviceInfoCallback(this));
        gameEngine.get().setRuntimeInterfaceSet(runtimeInterfaceSet);
    }

    @Override
    public void onDestory() {
        // unregisterReceiver removes every filter registered for this receiver, so one call undoes
        // both registrations.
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
     * Runs when the script asks to listen, and returns early if a receiver already exists, so
     * repeated requests register only once.
     */
    public void registerDeviceInfoReceiver(){
        if (context == null || context.get() == null) {
            EgretContext.warn(TAG, "registerDeviceStateReceiver() : context is lost . ");
            return;
        }
        if (this.receiver != null) {
            return;
        }
        this.receiver = new DeviceInfoBroadcastReceiver(this);
        // The same receiver instance is registered twice, once for each action, so it hears both
        // low and okay battery broadcasts.
        IntentFilter filter1 = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        IntentFilter filter2 = new IntentFilter(Intent.ACTION_BATTERY_OKAY);
        context.get().registerReceiver(this.receiver, filter1);
        context.get().registerReceiver(this.receiver, filter2);
    }

    /**
     * Only BATTERY_LOW and BATTERY_OKAY produce a message. Those intents carry no extras, so the
     * state is read from the sticky ACTION_BATTERY_CHANGED intent; extras missing there read as 0.
     */
    public void onDeviceInfoChange(Intent intent){

        if (gameEngine == null || gameEngine.get() == null) {
            EgretContext.warn(TAG, "onDeviceChange() : gameEngine is lost . ");
            return;
        }
        String action = intent.getAction();
        // Any action other than battery low or okay is ignored and produces no message.
        if (action.equals(Intent.ACTION_BATTERY_LOW) ||
                action.equals(Intent.ACTION_BATTERY_OKAY)){
            intent = context.get().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);     // 当前充电状态
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);     // 当前电池健康
            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false); // 电池是否存在
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);       // 当前电量
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);       // 电池满电时的电量
            int icon_small = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);   // 电池小图标
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);   // 当前充电方式
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);   // 该数字表示电池电压（以毫伏为单位）
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);   // 电池温度，用整型值表示摄氏度的十倍
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);  // 电池的类型技术

            switch (status) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    break;
            }

            switch (plugged) {
                case 0:
                    break;
                case BatteryManager.BATTERY_PLUGGED_AC:

                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    break;
            }



            // The same level calculation as in notifyCurrentBatteryInfo, so the same worked
            // numbers apply; the message differs only in carrying EVTTAG_LISTEN as its action.
            float batteryFraction = level / (float) scale ;
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL);
            JSONObject _jsonObj = new JSONObject();
            try {
                _jsonObj.put(JSON_STRING_ACTION, EVTTAG_LISTEN) ;
                _jsonObj.put(JSON_STRING_DEVICECHARGING , String.valueOf(isCharging)) ;
                _jsonObj.put(JSON_STRING_LEVEL , String.valueOf((int)(batteryFraction * 100))) ;
                String msg = _jsonObj.toString() ;
                gameEngine.get().callEgretInterface(TAG , msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



}
