// Engine stand-in: records what org.egret.android.util.JniShell hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.android.util.JniShell", isInAndroidSdk = false)
public class ShadowUtilJniShell {

    @Implementation
    protected static void listCallback(int callback, String[] array) {
        EngineRecord.record("JniShell", "listCallback", callback, array);
    }
}
