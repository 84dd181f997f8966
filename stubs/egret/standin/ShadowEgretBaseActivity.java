// Engine stand-in: records what org.egret.egretframeworknative.engine.EgretBaseActivity hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.egretframeworknative.engine.EgretBaseActivity", isInAndroidSdk = false)
public class ShadowEgretBaseActivity extends org.robolectric.shadows.ShadowActivity {

    @Implementation
    protected boolean nativeCallBack(String key, String data) {
        EngineRecord.record("EgretBaseActivity", "nativeCallBack", key, data);
        return false;
    }
}
