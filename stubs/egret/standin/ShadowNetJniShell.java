// Engine stand-in: records what org.egret.runtime.net.JniShell hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback only logs its name and arguments to EngineRecord and returns, so no download,
 * request, header or progress result is passed on to the engine.
 */
@Implements(className = "org.egret.runtime.net.JniShell", isInAndroidSdk = false)
public class ShadowNetJniShell {

    @Implementation
    protected static void downloadCallback(int error, int id) {
        EngineRecord.record("JniShell", "downloadCallback", error, id);
    }

    @Implementation
    protected static void requestCallback(int type, int eventID, String text) {
        EngineRecord.record("JniShell", "requestCallback", type, eventID, text);
    }

    @Implementation
    protected static void requestBinaryCallback(int type, int eventID, byte[] data) {
        EngineRecord.record("JniShell", "requestBinaryCallback", type, eventID, data);
    }

    @Implementation
    protected static void responseHeaderCallback(int eventID, String header) {
        EngineRecord.record("JniShell", "responseHeaderCallback", eventID, header);
    }

    @Implementation
    protected static void progressCallback(int loaded, int total, int eventID) {
        EngineRecord.record("JniShell", "progressCallback", loaded, total, eventID);
    }
}
