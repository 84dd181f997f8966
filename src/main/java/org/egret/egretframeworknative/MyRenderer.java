/*
 * Drives the native game loop from a GLSurfaceView renderer: onSurfaceCreated starts plugins and
 * native code and launches a game, and each onDrawFrame throttles to frameInterval milliseconds,
 * runs one native step and asks the view to render again. Touch, key, stop and reload calls go
 * straight to static native methods. Pause and resume share flags with the draw loop: pausing
 * stops drawing and arms a one-frame skip, and resuming sets resumePending so a later frame calls
 * nativeOnResume instead of mainloop.
 */
package org.egret.egretframeworknative;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.egret.egretframeworknative.engine.GameOptions;

public class MyRenderer implements GLSurfaceView.Renderer {
    private static boolean s_bExit = false;
    /**
     * Notifies the runtime listener only when one is registered.
     */
    public static void exitApp() {
        EgretContext.info("MyRenderer", "exitApp");

        if (EgretRuntimeCollecter.isListenerExists()) {
            EgretContext.info("MyRenderer", "notifyEgretRuntimeWillExit");
            EgretRuntimeCollecter.notifyEgretRuntimeWillExit();
        }
    }

    private boolean running = true;
    boolean ready = true;
    private long lastFrameTime = 0;
    private long frameStartTime = 0;
    /**
     * Target milliseconds per frame; 16 gives roughly 60 frames per second, and setFrameInterval
     * changes it.
     */
    private long frameInterval = 16;
    private long frameDelay = 0;
    private long spareTimer = 0;
    /**
     * Number of frames to skip after a resume before native code runs again.
     */
    private int pauseFrames = 0;
    boolean paused = false;
    boolean resumePending = false;

    public void handleOnPause() {
        EgretContext.info("MyRenderer", "handleOnPause");

        // With running false onDrawFrame returns at its first check, so no native step runs until
        // handleOnResume.
        running = false;
        pauseFrames = 1;
        this.nativeOnPause();
        paused = true;
    }

    public void handleReturnOrMenuKeyDown(int keyCode) {
        EgretContext.info("MyRenderer", "handleReturnOrMenuKeyDown");

        this.nativeReturnOrMenuKeyDown(keyCode);
    }

    public void touchesBegin(int id, float x, float y) {
        this.nativeTouchesBegin(id, x, y);
    }

    int width;
    int height;

    /**
     * Must be set before the surface is created, because onSurfaceCreated passes these to
     * nativeInit and onSurfaceChanged ignores its sizes.
     */
    public void setSurfaceSize(int width, int height) {
        this.width = width;
        this.height = height;
    }


    public void setFrameInterval(long interval) {
        this.frameInterval = interval;
    }


    public void touchesMove(int id[], float x[], float y[]) {
        this.nativeTouchesMove(id, x, y);
    }

    public void handleOnResume() {
        running = true;
        // Resets the frame clock so the first frame is throttled from now rather than from before
        // the pause, and requestRender restarts drawing.
        lastFrameTime = System.currentTimeMillis();
        if (GL2JNIView.instance != null) {
            GL2JNIView.instance.requestRender();
        }

        // paused is never cleared, so every resume after the first pause goes through
        // nativeOnResume.
        if (paused) {
            resumePending = true;
        }
    }


    public void touchesEnd(int id, float x, float y) {
        this.nativeTouchesEnd(id, x, y);
    }

    public void touchesCancel(int id[], float x[], float y[]) {
        this.nativeTouchesCancel(id, x, y);
    }

    /**
     * Runs only in debug mode; root and game id are required, the root gets a trailing "/", other
     * missing options become "", and transparency is on only for "true" in any letter case.
     */
    public void startNewGame() {
        if (!EgretContext.debugMode) {
            return;
        }

        GameOptions options = GameOptions.getInstance();
        if (options == null) {
            EgretContext.error("MyRenderer", "MyRenderer.startNewGame : options is null . ");
            return;
        }

        String egretRoot = options.getStringOption("egret.runtime.egretRoot");
        if (egretRoot == null) {
            EgretContext.error("MyRenderer", "MyRenderer.startNewGame : egretRoot is null .");
            return;
        }
        if (!egretRoot.endsWith("/")) {
            egretRoot += "/";
        }

        String gameId = options.getStringOption("egret.runtime.gameId");
        if (gameId == null) {
            EgretContext.error("MyRenderer", "MyRenderer.startNewGame : gameId is null .");
            return;
        }

        String loaderUrl = options.getStringOption("egret.runtime.loaderUrl");
        String updateUrl = options.getStringOption("egret.runtime.updateUrl");
        String bgColor = options.getStringOption("egret.runtime.background");
        String gl2jniview = options.getStringOption("egret.runtime.gl2jniview");
        String md5FileList = options.getStringOption("egret.runtime.publishZip");
        String password = options.getStringOption("egret.runtime.password");

        boolean glViewTransparent = false;

        if (gl2jniview != null && gl2jniview.equalsIgnoreCase("true")) {
            glViewTransparent = true;
        }

        if (loaderUrl == null) {
            loaderUrl = "";
        }
        if (updateUrl == null) {
            updateUrl = "";
        }

        if (bgColor == null) {
            bgColor = "";
        }

        if (md5FileList == null) {
            md5FileList = "";
        }

        if (password == null) {
            password = "";
        }

        EgretContext.debug("MyRenderer", "startNewGame:"
            + "egretRoot: " + egretRoot
            + "gameId: " + gameId
            + "loaderUrl: " + loaderUrl
            + "updateUrl: " + updateUrl
            + "bgColor: " + bgColor
            + "glViewTransparent: " + glViewTransparent);

        this.nativeStartNewGame(egretRoot, gameId, loaderUrl, updateUrl, bgColor, glViewTransparent, md5FileList, password);
    }

    public void stopGame() {
        EgretContext.info("MyRenderer", "MyRenderer stopGame");

        running = false;
        this.nativeStopGame();
    }

    public void reloadGame() {
        this.nativeReloadGame();
    }


    private static native void nativeTouchesMove(int id[], float x[], float y[]);

    private static native void nativeTouchesEnd(int id, float x, float y);

    private static native void nativeTouchesBegin(int id, float x, float y);

    private static native void nativeTouchesCancel(int id[], float x[], float y[]);

    private static native void nativeInit(int width, int height);

    private static native void nativeStartNewGame(String egretRoot, String gameId, String loaderUrl, String updateUrl, String background, boolean glViewTransparent, String md5FileList, String password);

    private static native void nativeReloadGame();

    private static native void nativeStopGame();


    private static native void nativeOnPause();

    private static native void nativeOnResume();

    private static native void nativeReturnOrMenuKeyDown(int keyCode);

    private native static void mainloop();


    @Override
    public void finalize() throws Throwable {
        EgretContext.info("MyRenderer", "MyRenderer finalize ");

        super.finalize();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!running)
            return;

        frameStartTime = System.currentTimeMillis();

        // control frame rate
        frameDelay = this.frameInterval - (frameStartTime - lastFrameTime);
        // Sleeps one millisecond less than the delay, for example interval 16 with 10 ms elapsed
        // gives delay 6 and a 5 ms sleep; a delay of 1 or less does not sleep.
        if (frameDelay > 1) {
            try {
                Thread.sleep(frameDelay - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Taken after the sleep, so the interval is measured between frame starts.
        lastFrameTime = System.currentTimeMillis();
        // After a pause the first frame only decrements pauseFrames, the next runs nativeOnResume,
        // and normal mainloop steps follow.
        if (pauseFrames == 0) {
            if (resumePending) {
                resumePending = false;
                nativeOnResume();
            } else {
                mainloop();
            }
        } else {
            pauseFrames--;
        }
        // Asking for another render after each frame keeps the loop going without external calls.
        if (GL2JNIView.instance != null) {
            GL2JNIView.instance.requestRender();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        EgretContext.info("MyRenderer", "MyRenderer::onSurfaceCreated" + " (" + width + "," + height + ")");

        // Plugins start only when the plugin option is set and non-empty, and before nativeInit.
        String pluginConfig = GameOptions.getInstance().getStringOption("egret.runtime.pluginconfiguration");
        if (pluginConfig != null && !pluginConfig.isEmpty()) {
            EgretPluginManager.initPlugins();
        }
        this.nativeInit(width, height);

        this.startNewGame();
    }
}
