package org.egret.runtime.nest;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoTask implements Runnable {
    final String egretFinalAPI;

    final NestProxy proxy;

    final NestDelegate delegate;

    UserInfoTask(NestDelegate sofdelegate, String string, NestProxy proxy) {
        this.delegate = sofdelegate;
        this.egretFinalAPI = string;
        this.proxy = proxy;
    }

    @Override
    public void run() {
        NetClass2 op = new NetClass2();
        String userInfo = op.getRequest(egretFinalAPI);
        JSONObject method_object_info;
        try {
            method_object_info = new JSONObject(userInfo).getJSONObject("data");
            delegate.egretUserId = method_object_info.getString("id");
            delegate.updateFriendsList();
        } catch (JSONException e1) {
            e1.printStackTrace();
            method_object_info = new JSONObject();
            try {
                method_object_info.put("status", "2001");
                method_object_info.put("result", "2001");
                method_object_info.put("errorMessage", "服务器异常:2001");
                proxy.sendToRuntime(method_object_info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        proxy.sendToRuntime(method_object_info);
    }
}
