// Engine stand-in: records what org.egret.egretframeworknative.EgretPluginManager hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.egretframeworknative.EgretPluginManager", isInAndroidSdk = false)
public class ShadowEgretPluginManager {

    @Implementation
    protected void setLibs(String[] libs) {
        EngineRecord.record("EgretPluginManager", "setLibs", libs);
    }
}
