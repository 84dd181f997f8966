// Engine stand-in: records what org.egret.egretframeworknative.egretjni.BitmapTool hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.egretframeworknative.egretjni.BitmapTool", isInAndroidSdk = false)
public class ShadowBitmapTool {

    @Implementation
    protected static void nativeDumpAllTextures() {
        EngineRecord.record("BitmapTool", "nativeDumpAllTextures");
    }

    @Implementation
    protected static void nativeUploadAllTextures() {
        EngineRecord.record("BitmapTool", "nativeUploadAllTextures");
    }
}
