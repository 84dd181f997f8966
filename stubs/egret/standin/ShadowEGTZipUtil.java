// Engine stand-in: records what org.egret.egretframeworknative.EGTZipUtil hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.egretframeworknative.EGTZipUtil", isInAndroidSdk = false)
public class ShadowEGTZipUtil {

    @Implementation
    protected static void nativeNotifyUnzipStep(String zipFileName, String step) {
        EngineRecord.record("EGTZipUtil", "nativeNotifyUnzipStep", zipFileName, step);
    }

    @Implementation
    protected static void nativeNotifyUnzipResult(String zipFileName, boolean result, boolean finishState) {
        // Both flags are only recorded; no native handler reacts to the unzip result or finish
        // state.
        EngineRecord.record("EGTZipUtil", "nativeNotifyUnzipResult", zipFileName, result, finishState);
    }
}
