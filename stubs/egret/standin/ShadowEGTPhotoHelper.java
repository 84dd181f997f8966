// Engine stand-in: records what org.egret.egretframeworknative.egretjni.EGTPhotoHelper hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.egretframeworknative.egretjni.EGTPhotoHelper", isInAndroidSdk = false)
public class ShadowEGTPhotoHelper {

    @Implementation
    protected static void photoCallback(int id, String url) {
        EngineRecord.record("EGTPhotoHelper", "photoCallback", id, url);
    }
}
