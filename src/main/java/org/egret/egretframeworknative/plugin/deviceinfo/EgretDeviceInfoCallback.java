/*
 * Parses a JSON request from the script side and dispatches it on its action field, either to a
 * single battery report or to battery-broadcast registration.
 */
package org.egret.egretframeworknative.plugin.deviceinfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EgretDeviceInfoCallback {
    private DeviceInfoPlugin deviceInfo ;

    public EgretDeviceInfoCallback(DeviceInfoPlugin info) {
        deviceInfo = info ;
    }

    private static final String JS_KEY_ACTION = "action";
    private static final String JS_KEY_DATA = "data";

    /**
     * Malformed JSON or a missing action leaves action null and returns silently. A missing data
     * object throws only after action is set, so the request still dispatches. Unknown actions are
     * ignored.
     */
    public void callback(String msg){
        JSONObject jsonObject = null;
        String action = null;
        try {
            jsonObject = new JSONObject(msg);
            action = jsonObject.getString(JS_KEY_ACTION);
            jsonObject.getJSONObject(JS_KEY_DATA);
        } catch (JSONException e) {
        }
        if (action == null) {
            return;
        }
        if (action.equals("getCurrentBatteryInfo")) {
            deviceInfo.notifyCurrentBatteryInfo();
        } else if (action.equals("listenDeviceInfoChanged")) {
            deviceInfo.registerDeviceInfoReceiver();
        }
    }
}
