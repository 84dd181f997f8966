/*
 * Holds the per-session state of the Nest flow (app info, Egret user id, channel token, game URL)
 * and implements the before/after hooks a NestProxy calls around login, pay, share and similar
 * actions. Most before-hooks only call proxy.onHookComplete with the proxy's key_params.
 * Check-login, login and pay instead build a query URL, choosing path variants from the
 * "egret_open_api_version" option, and run an AppInfoTask, UserInfoTask or OrderTask on the shared
 * "executor" object from EgretContext. Those tasks write back into this object: appInfo through
 * setAppInfoParams and egretUserId from the login reply, which generateOrder then puts into the
 * order URL, so login has to finish before pay. Channel id 10675 keeps an access token at login
 * and posts shares directly.
 */
package org.egret.runtime.nest;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.egret.android.util.Md5Util;
import org.egret.android.util.RsaBase64Codec;
import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.engine.Debugger;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.runtime.executor.TaskExecutor;
import org.json.JSONException;
import org.json.JSONObject;

public class NestDelegate {
    /**
     * Set by UserInfoTask from the login reply's data.id and sent as the "id" parameter of every
     * order request.
     */
    protected String egretUserId;
    private String appKey;
    private String userId;
    /**
     * Only filled in afterLogin for channel 10675, then sent as the access_token form field when
     * sharing.
     */
    private String accessToken;
    /**
     * Only filled in setAppInfoParams for channel 10675, from channelAppUrl; share appends it to
     * the posted text.
     */
    private String gameUrl;
    private JSONObject appInfo;
    /**
     * MD5 login signature, computed only when the login result carries spLogin "1".
     */
    private String sign;
    private static final String STATUS_SUCCESS = "0";
    private static final String STATUS_ERROR = "-1";
    private static final String TAG = "NestDelegate";
    private static final String JSON_USER_INFO__MODEL = "model";
    private static final String JSON_USER_INFO_BRAND = "brand";
    private static final String JSON_USER_INFO__ANDROID = "android";
    private static final String JSON_USER_INFO_MAC_WLAN = "mac_wlan";
    private static final String JSON_USER_INFO_IMEI = "imei";
    private static final String JSON_USER_INFO_IMSI = "imsi";
    private static final String JSON_USER_INFO_SCREEN = "screen_size";
    private static final String JSON_USER_INFO_ANDROID_ID = "android_id";
    private final String SP_ID_WEIBO = "10675";
    private final String NEST_VERSION_TWO = "2";

    /**
     * Public and non-final, so callers can repoint them. Check-login and pay switch to API_DOMAIN2
     * when the API version option is "5" or "6".
     */
    public String API_DOMAIN = "https://api.egret-labs.org/v2/";
    public String API_DOMAIN2 = "https://api.egret-labs.org/v2/"; //https
    public static NestDelegate temp_instance = new NestDelegate();

    // RSA 公钥
    private static final String RSA_PUBLIC_KEY_CHANNEL = "30819f300d06092a864886f70d010101050003818d0030818902818100f6e74560577e55ab47b4afae01075304dba1588efedc53ae0fdae170162a63942b937e0e1101a53bf2a9122248d91a9e50173130cb058eceb54ac6d89c9e7d98306f36e7bd2edd77957ff05ed50c8653fc6e28f94257309c1eb550915b5202fce95f74ce6097b378a9bba4538289eb85dad3fd7658fb26be23c8b98dabf6f8070203010001";

    /**
     * RSA-encrypts the UTF-8 bytes of info with the hex public key and returns URL-safe Base64. It
     * returns null instead of throwing when encryption fails.
     */
    private String encrypt(String info) {

        byte[] publicKeyBytes = RsaBase64Codec.hexToBytes(RSA_PUBLIC_KEY_CHANNEL);
        byte[] encrypted = null;
        try {
            encrypted = (RsaBase64Codec.rsaEncrypt(info.getBytes("UTF-8"), publicKeyBytes));
        } catch (Exception e) {
            return null;
        }
        return RsaBase64Codec.encodeUrlSafe(encrypted);
    }

    /**
     * Called by ShareTask after a successful post. It clears the loading bar and reports result
     * "0" on the caller's callBackParams object.
     */
    final void shareDone(NestProxy proxy, JSONObject callBackParams) {
        try {
            EgretNativeUI.dismissLoadingBar();
            callBackParams.put("result", STATUS_SUCCESS);
            proxy.invokeCallback(callBackParams);
            EgretNativeUI.showErrorTips("分享完成");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reporting as shareDone but with result "-1". It is reached from share when no request
     * can be sent, and from ShareTask on any failed post.
     */
    final void shareError(NestProxy proxy, JSONObject callBackParams) {
        try {
            EgretNativeUI.dismissLoadingBar();
            callBackParams.put("result", STATUS_ERROR);
            proxy.invokeCallback(callBackParams);
            EgretNativeUI.showErrorTips("分享失败");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void afterLogin(NestProxy proxy, JSONObject loginResultFromRuntime) {
        try {
            // A JSONException in this block (missing access_token or result) is only logged, and
            // the request below is still built and sent.
            if (getEgretSpId().equals(SP_ID_WEIBO)) {
                accessToken = loginResultFromRuntime.getString("access_token");
            }

            // A non-"0" result means the runtime login already failed, so it is passed back
            // unchanged and no server request is made.
            if (!loginResultFromRuntime.getString("result").equals("0")) {
                proxy.sendToRuntime(loginResultFromRuntime);
                return;
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Default path is API_DOMAIN + "game/". Versions "3" and "6" use the v3 player path, "5"
        // the v2 game path, and any other value keeps the default. Then "<spid>/<appId>" is
        // appended.
        String egretFinalAPI = API_DOMAIN + "game/";
        String versionTag = (String) GameOptions.getInstance().getOption(
                "egret_open_api_version");
        Log.d("open_version", "" + versionTag);
        if (versionTag != null && versionTag.equals("3")) {
            egretFinalAPI = "https://api.egret-labs.org/v3/player/";
        }
        if (versionTag!=null && versionTag.equals("5")) {
            egretFinalAPI = "https://api.egret-labs.org/v2/game/";
        }
        if (versionTag!=null && versionTag.equals("6")) {
            egretFinalAPI = "https://api.egret-labs.org/v3/player/";
        }
        egretFinalAPI += getEgretSpId() + "/";
        egretFinalAPI += getEgretAppId();

        // Every key of the runtime login result, including result and any tokens, becomes a
        // URL-encoded query parameter, e.g. "?result=0&access_token=abc". The first parameter gets
        // "?" and each later one gets "&".
        Iterator keys = loginResultFromRuntime.keys();
        Boolean isfirst = true;
        while (keys.hasNext()) {
            if (isfirst) {
                egretFinalAPI += "?";
                isfirst = false;
            } else {
                egretFinalAPI += "&";
            }
            String key = keys.next().toString();
            try {
                egretFinalAPI += key + "="
                        + Nest.toURLEncoded(loginResultFromRuntime.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 设备信息：imei、imsi、android_id、mac、品牌、型号、系统版本、屏幕尺寸
        JSONObject osObj = new JSONObject();
        String info_imei = EgretNativeUI.getImeiInfo();
        String info_imsi = EgretNativeUI.getImsiInfo();
        String android_id = EgretNativeUI.getAndroidId();
        String info_mac = EgretNativeUI.getMacInfo();
        String screenSize = EgretNativeUI.getDisplayMetricsInfo();
        try {
            osObj.put(JSON_USER_INFO_IMEI, info_imei);
            osObj.put(JSON_USER_INFO_IMSI, info_imsi);
            osObj.put(JSON_USER_INFO_ANDROID_ID, android_id);
            osObj.put(JSON_USER_INFO_MAC_WLAN, info_mac);
            osObj.put(JSON_USER_INFO_BRAND, Build.BRAND);
            osObj.put(JSON_USER_INFO__MODEL, Build.MODEL);
            osObj.put(JSON_USER_INFO__ANDROID, Build.VERSION.RELEASE);
            osObj.put(JSON_USER_INFO_SCREEN, screenSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The device fields travel as one RSA-encrypted, URL-safe Base64 "eguInfo" parameter, not
        // as separate readable parameters.
        String encodedInfo = encrypt(osObj.toString());

        egretFinalAPI += "&eguInfo=" + encodedInfo;
        egretFinalAPI += "&runtime=1";

        try {
            // Worked example: spid 10675, userId "u1", appKey "k" gives
            // md5("appId=10675userId=u1k"). If userId or appKey is missing, it is only logged and
            // the field keeps its earlier value, possibly null, in the signed string.
            if (loginResultFromRuntime.has("spLogin")) {
                if (loginResultFromRuntime.getString("spLogin").equals("1")) {
                    if (loginResultFromRuntime.has("userId")) {
                        userId = loginResultFromRuntime.getString("userId");
                    } else {
                        Log.e(TAG, "login param userId not found");
                    }

                    if (loginResultFromRuntime.has("appKey")) {
                        appKey = loginResultFromRuntime.getString("appKey");
                    } else {
                        Log.e(TAG, "login param appKey not found");
                    }
                    sign = Md5Util.md5("appId=" + getEgretSpId() + "userId=" + userId
                            + appKey);
                    egretFinalAPI += "&sign=" + sign;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 查询参数含令牌和签名，不写入日志
        EgretContext.info(TAG, "egret login url:" + egretFinalAPI.split("\\?")[0]);

        // The GET runs asynchronously. UserInfoTask stores egretUserId, calls updateFriendsList
        // and then sends the reply's data object, or a 2001 error object, to the runtime.
        UserInfoTask task = new UserInfoTask(this, egretFinalAPI, proxy);
        TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
        executor.execute(task);
    }

    public void afterPay(NestProxy proxy, JSONObject returnObject) {
        proxy.sendToRuntime(returnObject);
    }

    /**
     * Builds e.g. "<domain>app/getInfo?egretChanId=<spid>&egretGameId=<appId>". The check-login
     * hook only completes later, inside AppInfoTask, after appInfo has been stored.
     */
    public void beforeCheckLogin(NestProxy proxy) {
        String egretFinalAPI = API_DOMAIN + "app/getInfo?";
        //https
        String versionTag = (String) GameOptions.getInstance().getOption(
                "egret_open_api_version");
        if(versionTag!=null && versionTag.equals("5")){
            egretFinalAPI = API_DOMAIN2 + "app/getInfo?";
        }
        if(versionTag!=null && versionTag.equals("6")){
            egretFinalAPI = API_DOMAIN2 + "app/getInfo?";
        }
        egretFinalAPI += "egretChanId=" + getEgretSpId();
        egretFinalAPI += "&egretGameId=" + getEgretAppId();
        EgretContext.info(TAG, "egret checkLogin url:" + egretFinalAPI);
        AppInfoTask task = new AppInfoTask(this, egretFinalAPI, proxy);
        TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
        executor.execute(task);
    }

    /**
     * Pass-through hooks: each continues at once with the unchanged key_params.
     */
    protected void beforeGetFriends(NestProxy proxy) {
        proxy.onHookComplete(proxy.key_params);
    }

    public void beforeGetInfo(NestProxy proxy) {
        proxy.onHookComplete(proxy.key_params);
    }

    public void beforeLogin(NestProxy proxy) {
        proxy.onHookComplete(proxy.key_params);
    }

    protected void beforeLogout(NestProxy proxy) {
        proxy.onHookComplete(proxy.key_params);
    }

    public void beforeOpenBBS(NestProxy proxy) {
        proxy.onHookComplete(proxy.key_params);
    }

    /**
     * Does not complete the hook itself: OrderTask later completes it with the server's order data
     * in place of key_params.
     */
    public void beforePay(NestProxy proxy) {
        generateOrder(proxy);
    }

    public void beforeShare(NestProxy proxy) {
        proxy.onHookComplete(proxy.key_params);
    }

    public void beforeUserIsSupport(NestProxy proxy) {
        proxy.onHookComplete(proxy.key_params);
    }

    /**
     * Empty by default. It runs on the OrderTask worker thread, so an override can edit the
     * order's data object in place before it is handed to the proxy.
     */
    protected void fixOrderJson(JSONObject orderObject) {

    }

    /**
     * With null key_params it returns without any callback, so that pay request gets no reply.
     */
    public void generateOrder(NestProxy proxy) {
        JSONObject params = proxy.key_params;
        if (params == null) {
            return;
        }
        try {
            // goodsId is required: if it is missing, the JSONException is only logged and no order
            // request is sent. goodsNumber and serverId default to "1".
            String goodsId = params.getString("goodsId");
            String goodsNumber = Nest.getStringFromJSON(params, "goodsNumber",
                    "1");
            String serverId = Nest.getStringFromJSON(params, "serverId", "1");
            String ext = Nest.getStringFromJSON(params, "ext");

            String egretFinalAPI = API_DOMAIN + "user/placeOrder?";
            String versionTag = (String) GameOptions.getInstance().getOption(
                    "egret_open_api_version");
            if(versionTag!=null && versionTag.equals("5")){
                egretFinalAPI = API_DOMAIN2 + "user/placeOrder?";
            }
            if(versionTag!=null && versionTag.equals("6")){
                egretFinalAPI = API_DOMAIN2 + "user/placeOrder?";
            }

            // egretUserId comes from the last completed login.
            egretFinalAPI += "id=" + egretUserId + "&";
            egretFinalAPI += "appId=" + getEgretAppId() + "&";
            egretFinalAPI += "goodsId=" + Nest.toURLEncoded(goodsId) + "&";
            egretFinalAPI += "goodsNumber=" + Nest.toURLEncoded(goodsNumber) + "&";
            egretFinalAPI += "serverId=" + Nest.toURLEncoded(serverId) + "&";
            egretFinalAPI += "time=" + System.currentTimeMillis() + "&";
            egretFinalAPI += "ext=" + Nest.toURLEncoded(ext) + "&";
            // loginType is appended as is, without URL encoding, unlike the goods fields.
            if (GameOptions.getInstance().getOption("loginType") != null) {
                egretFinalAPI += "loginType="
                        + GameOptions.getInstance().getOption("loginType") + "&";
            }
            egretFinalAPI += "runtime=1";
            Object egretRuntimeCoop = GameOptions.getInstance().getOption(
                    "egret.runtime.coop");
            // For coop mode "cps", e.g. app "88" and spid "9" add "&open=egret&data=open_88_9".
            if (egretRuntimeCoop != null && egretRuntimeCoop.equals("cps")) {
                egretFinalAPI += "&open=egret&data=open_";
                egretFinalAPI += getEgretAppId() + "_" + getEgretSpId();
            }
            EgretContext.info(TAG, "egret pay url:" + egretFinalAPI);
            OrderTask task = new OrderTask(this, egretFinalAPI, proxy);
            TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
            executor.execute(task);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getAppInfoParams() {
        return appInfo;
    }

    /**
     * A missing or empty option is only printed to the debugger; the null or empty value is still
     * returned.
     */
    public String getEgretAppId() {
        String appId = GameOptions.getInstance().getStringOption("egret.runtime.gameId");
        if (appId == null || appId.isEmpty()) {
            Debugger.print("appId is null");
        }
        return appId;
    }

    public String getEgretSpId() {
        String spid = GameOptions.getInstance().getStringOption("egret.runtime.spid");
        if (spid == null || spid.isEmpty()) {
            Debugger.print("spid is null");
        }
        return spid;
    }

    /**
     * Parses the decrypted text and unwraps a top-level "data" object when present. For channel
     * 10675 a missing channelAppUrl makes it return false; otherwise that URL is copied into
     * gameUrl and into the object's "appUrl". Any JSON error yields false, which AppInfoTask
     * treats as failure.
     */
    public Boolean setAppInfoParams(String appInfo) {
        Log.d(TAG, "appInfo:" + appInfo);
        try {
            JSONObject data = new JSONObject(appInfo);
            if (data.has("data")) {
                data = data.getJSONObject("data");
            }
            if (getEgretSpId().equals(SP_ID_WEIBO)) {
                gameUrl = data.getString("channelAppUrl");
                data.put("appUrl", gameUrl);
            }
            return setAppInfoParams(data);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Stores the object as is and always reports success.
     */
    public Boolean setAppInfoParams(JSONObject appInfo) {
        this.appInfo = appInfo;
        return true;
    }

    /**
     * There are three outcomes. For channel 10675 with nest version "2", the text is posted with
     * the stored token through ShareTask, which reports the result itself, and the hook is not
     * completed. Otherwise, with the network available, the hook continues with key_params. In
     * every other case, including an IOException while building the form, shareError reports "-1".
     */
    public void share(NestProxy proxy) {
        String nestVersion = GameOptions.getInstance().getOption("egret.runtime.nest").toString();
        JSONObject callBackParams = new JSONObject();

        if (getEgretSpId().equals(SP_ID_WEIBO) && nestVersion.equals(NEST_VERSION_TWO)) {
            JSONObject params = proxy.key_params;
            if (params == null) {
                shareError(proxy, callBackParams);
                return;
            }
            // The description defaults to an empty string, so with no description the status text
            // is only gameUrl.
            String content = Nest.getStringFromJSON(params, "description", "") + gameUrl;

            HttpPost httpRequest = null;
            try {
                httpRequest = new HttpPost("https://api.weibo.com/2/statuses/update.json");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // access_token:用户认证用的Token
                nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
                // status:要发布的微博文本内容
                nameValuePairs.add(new BasicNameValuePair("status", content));
                httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                ShareTask task = new ShareTask(this, httpRequest, proxy, callBackParams);
                TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
                executor.execute(task);
                return;
            } catch (IOException e) {e.printStackTrace();}
        }else if(EgretNativeUI.getNetStatus()){
            proxy.onHookComplete(proxy.key_params);
            return;
        }
        shareError(proxy, callBackParams);
    }

    /**
     * Empty by default. UserInfoTask calls it after egretUserId is set and before the login data
     * is sent to the runtime.
     */
    protected void updateFriendsList() {

    }

}
