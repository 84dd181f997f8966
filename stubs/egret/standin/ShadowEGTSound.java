// Engine stand-in: records what org.egret.egretframeworknative.egretjni.EGTSound hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.egretframeworknative.egretjni.EGTSound", isInAndroidSdk = false)
public class ShadowEGTSound {

    @Implementation
    protected static void nativePreloadEffectCallBack(String path, long cb, int soundID) {
        EngineRecord.record("EGTSound", "nativePreloadEffectCallBack", path, cb, soundID);
    }
}
