// Engine stand-in: records what org.egret.android.gameloader.JniShell hands the engine's native core, which is not here.
package egret.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.egret.android.gameloader.JniShell", isInAndroidSdk = false)
public class ShadowGameloaderJniShell {

    @Implementation
    protected static void nativeStartGameWithUpdatedUrl() {
        EngineRecord.record("JniShell", "nativeStartGameWithUpdatedUrl");
    }

    @Implementation
    protected static void nativeOnDownloadGameZipFailed() {
        EngineRecord.record("JniShell", "nativeOnDownloadGameZipFailed");
    }

    @Implementation
    protected static void nativeOnDownloadGameZipSuccess() {
        EngineRecord.record("JniShell", "nativeOnDownloadGameZipSuccess");
    }

    @Implementation
    protected static String encode(String content) {
        EngineRecord.record("JniShell", "encode", content);
        // Hands content back exactly as given, rather than a result produced by the native core.
        return content;
    }

    @Implementation
    protected static void setGameUpdateUrl(String code_url, String update_url) {
        EngineRecord.record("JniShell", "setGameUpdateUrl", code_url, update_url);
    }

    @Implementation
    protected static void setCheckGameUpdateResult(boolean downloadGameZip, int configType) {
        EngineRecord.record("JniShell", "setCheckGameUpdateResult", downloadGameZip, configType);
    }
}
