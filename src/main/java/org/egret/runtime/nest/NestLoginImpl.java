/*
 * Default login implementation whose methods take the proxy as a plain Object. login and
 * checkLogin only log an error. isSupport logs and then answers the proxy through
 * EgretReflectUtils with status "0" and an empty loginType array, so no login type is offered.
 */
package org.egret.runtime.nest;

import org.egret.egretframeworknative.EgretContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NestLoginImpl {
    private final static String TAG = "NestLoginImpl";
    private final static String IMPL_SUPPORT_ENABLE = "0";

	public void login(Object proxy){
		EgretContext.error(TAG, "Implement login method in launcher project");
	}
	
	public void isSupport(Object proxy){
		EgretContext.error(TAG, "Register user impl in launcher project");
		JSONObject reqJson = new JSONObject();
		JSONArray loginTypeJSONArray = new JSONArray();
		try {
			reqJson.put("status", IMPL_SUPPORT_ENABLE);
	        reqJson.put("loginType",loginTypeJSONArray);
			EgretReflectUtils.invokeNestProxyCallback(proxy, reqJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void checkLogin(Object proxy){
		EgretContext.error(TAG, "Implement checkLogin method in launcher project");
	}
}
