// Engine stand-in: records what org.egret.runtime.zip.JniShell hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both unzip callbacks only log their arguments to EngineRecord, and nothing is passed on to the
 * engine.
 */
@Implements(className = "org.egret.runtime.zip.JniShell", isInAndroidSdk = false)
public class ShadowZipJniShell {

    @Implementation
    protected static void unzipCallback(int callbackId, int code, String message) {
        EngineRecord.record("JniShell", "unzipCallback", callbackId, code, message);
    }

    @Implementation
    protected static void unzipProgressCallback(int callbackId, int extractedBytes, int totalBytes) {
        EngineRecord.record("JniShell", "unzipProgressCallback", callbackId, extractedBytes, totalBytes);
    }
}
