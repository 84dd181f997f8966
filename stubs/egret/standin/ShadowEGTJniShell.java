// Engine stand-in: records what org.egret.egretframeworknative.EGTJniShell hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.egretframeworknative.EGTJniShell", isInAndroidSdk = false)
public class ShadowEGTJniShell {

    @Implementation
    protected static void nativeSetCachePath(String path) {
        EngineRecord.record("EGTJniShell", "nativeSetCachePath", path);
    }

    @Implementation
    protected static String nativeReadCache() {
        EngineRecord.record("EGTJniShell", "nativeReadCache");
        // A fixed value comes back with no cache read, since the native core that would hold the
        // cache is not run.
        return "";
    }

    @Implementation
    protected static void setFuncInfo(String funcInfo) {
        EngineRecord.record("EGTJniShell", "setFuncInfo", funcInfo);
    }

    @Implementation
    protected static void uploadDate(android.content.Context context, String imsi, String imei, String androidId, String mac) {
        EngineRecord.record("EGTJniShell", "uploadDate", context, imsi, imei, androidId, mac);
    }

    @Implementation
    protected static void nativeInsertText(byte[] text) {
        EngineRecord.record("EGTJniShell", "nativeInsertText", text);
    }

    @Implementation
    protected static void nativeDeleteBackward() {
        EngineRecord.record("EGTJniShell", "nativeDeleteBackward");
    }

    @Implementation
    protected static void nativeEditDone() {
        EngineRecord.record("EGTJniShell", "nativeEditDone");
    }
}
