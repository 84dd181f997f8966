/*
 * Routes a Nest action either to a NestDelegate hook or to the default handling in
 * executeImplements, and routes its result back the same way. The delegate is taken from
 * NestDelegate.temp_instance at construction and held weakly. If it has since been collected,
 * execute and invokeCallback only log a warning and do nothing. Results of login, checkLogin and
 * pay go to the delegate's after hooks; every other result goes straight to sendToRuntime.
 */
package org.egret.runtime.nest;

import android.util.Log;

import java.lang.ref.WeakReference;

import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.json.JSONObject;

public class NestProxy extends NestAction
{
    public static final String TAG = "NestProxy";
    /**
     * This is a raw WeakReference. Each use casts get() to NestDelegate after checking
     * hasNestDelegate, because get() returns null once the delegate is collected.
     */
    private WeakReference nestDelegate = null;

    public NestProxy(EgretGameEngineBase gameEngine, Object module, String moduleName,
                     String action, JSONObject param) {
        super(gameEngine, module, moduleName, action, param);

        // 以弱引用持有NestDelegate
        nestDelegate = new WeakReference(NestDelegate.temp_instance);
    }

    private boolean hasNestDelegate() {
        return nestDelegate != null && nestDelegate.get() != null;
    }

    @Override
    public void execute() {
        if (!hasNestDelegate()) {
            EgretContext.warn(TAG, "execute : nestDelegate is lost . ");
            return;
        }
        // These eight actions match on the action name alone, whatever the module, so a "pay" from
        // any module goes to beforePay. isSupport is intercepted only for the "user" module;
        // isSupport from any other module falls through to executeImplements.
        if (this.action.equals("pay")) {
            ((NestDelegate) nestDelegate.get()).beforePay(this);
            return;
        } else if (this.action.equals("share")) {
            ((NestDelegate) nestDelegate.get()).beforeShare(this);
            return;
        } else if (this.action.equals("checkLogin")) {
            ((NestDelegate) nestDelegate.get()).beforeCheckLogin(this);
            return;
        } else if (this.action.equals("login")) {
            ((NestDelegate) nestDelegate.get()).beforeLogin(this);
            return;
        } else if (this.action.equals("logout")) {
            ((NestDelegate) nestDelegate.get()).beforeLogout(this);
            return;
        } else if (this.action.equals("getInfo")) {
            ((NestDelegate) nestDelegate.get()).beforeGetInfo(this);
            return;
        } else if (this.action.equals("getFriends")) {
            ((NestDelegate) nestDelegate.get()).beforeGetFriends(this);
            return;
        } else if (this.action.equals("openBBS")) {
            ((NestDelegate) nestDelegate.get()).beforeOpenBBS(this);
            return;
        } else if (this.moduleName.equals("user") && this.action.equals("isSupport")) {
            ((NestDelegate) nestDelegate.get()).beforeUserIsSupport(this);
            return;
        }
        // 其余事件交由executeImplements处理
        executeImplements();
    }

    /**
     * 获取appInfo
     *
     * @return NestDelegate中的appInfo, 无NestDelegate时返回null
     */
    public JSONObject getAppInfo() {
        // Returns null both when the delegate is gone and when getAppInfoParams itself returns
        // null.
        if (hasNestDelegate())
            return ((NestDelegate) nestDelegate.get()).getAppInfoParams();

        return null;
    }

    /**
     * 获取appInfo, 该方法已弃用. {@link #getAppInfo}
     *
     * @return appInfo
     */
    public JSONObject getGlobalParams() {
        Log.e("deprecated", "请使用NestProxy.getAppInfo代替NextProxy.getGlobalParams");
        return getAppInfo();
    }

    @Override
    public void invokeCallback(JSONObject data) {
        if (!hasNestDelegate()) {
            EgretContext.warn(TAG, "invokeCallback : nestDelegate is lost . ");
            return;
        }

        // checkLogin results share the afterLogin hook with login results.
        if (this.action.equals("login") || this.action.equals("checkLogin")) {
            ((NestDelegate) this.nestDelegate.get()).afterLogin(this, data);
        } else if (this.action.equals("pay")) {
            ((NestDelegate) this.nestDelegate.get()).afterPay(this, data);
        } else {
            this.sendToRuntime(data);
        }
    }
}
