// Engine stand-in: records what org.egret.egretframeworknative.egretjni.PluginHelper hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.egretframeworknative.egretjni.PluginHelper", isInAndroidSdk = false)
public class ShadowPluginHelper {

    @Implementation
    protected static void postInfoToJS(String info) {
        EngineRecord.record("PluginHelper", "postInfoToJS", info);
    }
}
