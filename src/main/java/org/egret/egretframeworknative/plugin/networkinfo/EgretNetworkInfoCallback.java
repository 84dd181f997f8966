/*
 * Parses a JSON request from the script side and dispatches it on its action field, either to a
 * single network-type reply or to connectivity-receiver registration.
 */
package org.egret.egretframeworknative.plugin.networkinfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EgretNetworkInfoCallback {
    private NetworkInfoPlugin networkInfo ;

    public EgretNetworkInfoCallback(NetworkInfoPlugin info) {
        networkInfo = info ;
    }

    private static final String JS_KEY_ACTION = "action";
    private static final String JS_KEY_DATA = "data";

    /**
     * Malformed JSON or a missing action leaves action null and returns silently. A missing data
     * object throws only after action is set, so the request still dispatches. Unknown actions are
     * ignored.
     */
    public void callBack(String msg){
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
        if (action.equals("getNetworkInfo")) {
            networkInfo.notifyCurrentNetworkInfo();
        } else if (action.equals("listenNetworkInfoChanged")) {
            networkInfo.registerNetStateReceiver();
        }
    }
}
