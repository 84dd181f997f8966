// Engine stand-in: records what org.egret.egretframeworknative.MyRenderer hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.egretframeworknative.MyRenderer", isInAndroidSdk = false)
public class ShadowMyRenderer {

    @Implementation
    protected static void nativeTouchesMove(int[] id, float[] x, float[] y) {
        EngineRecord.record("MyRenderer", "nativeTouchesMove", id, x, y);
    }

    @Implementation
    protected static void nativeTouchesEnd(int id, float x, float y) {
        EngineRecord.record("MyRenderer", "nativeTouchesEnd", id, x, y);
    }

    @Implementation
    protected static void nativeTouchesBegin(int id, float x, float y) {
        EngineRecord.record("MyRenderer", "nativeTouchesBegin", id, x, y);
    }

    @Implementation
    protected static void nativeTouchesCancel(int[] id, float[] x, float[] y) {
        EngineRecord.record("MyRenderer", "nativeTouchesCancel", id, x, y);
    }

    /**
     * Records the surface size only; no native GL state is set up.
     */
    @Implementation
    protected static void nativeInit(int width, int height) {
        EngineRecord.record("MyRenderer", "nativeInit", width, height);
    }

    @Implementation
    protected static void nativeStartNewGame(String egretRoot, String gameId, String loaderUrl, String updateUrl, String background, boolean glViewTransparent, String md5FileList, String password) {
        // Records the arguments only, so no game loads; this is the call StartApp waits for after
        // it fires the surface-created event.
        EngineRecord.record("MyRenderer", "nativeStartNewGame", egretRoot, gameId, loaderUrl, updateUrl, background, glViewTransparent, md5FileList, password);
    }

    @Implementation
    protected static void nativeReloadGame() {
        EngineRecord.record("MyRenderer", "nativeReloadGame");
    }

    @Implementation
    protected static void nativeStopGame() {
        EngineRecord.record("MyRenderer", "nativeStopGame");
    }

    @Implementation
    protected static void nativeOnPause() {
        EngineRecord.record("MyRenderer", "nativeOnPause");
    }

    @Implementation
    protected static void nativeOnResume() {
        EngineRecord.record("MyRenderer", "nativeOnResume");
    }

    @Implementation
    protected static void nativeReturnOrMenuKeyDown(int keyCode) {
        EngineRecord.record("MyRenderer", "nativeReturnOrMenuKeyDown", keyCode);
    }

    @Implementation
    protected static void mainloop() {
        EngineRecord.record("MyRenderer", "mainloop");
    }
}
