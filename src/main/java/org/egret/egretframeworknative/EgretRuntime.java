/*
 * Builds and tears down the runtime around one engine. init has to run first: it creates
 * EgretContext, registers shared objects by name, builds the GL view and the layout that holds it,
 * and calls onCreate on the built-in listeners. The named objects are app_context, net_context,
 * game_loader, ui_handler, key_event and egtEditTextOp. onPause and onResume each go to the
 * context's executor, then the GL view, then each listener. destroy notifies the listeners,
 * releases the shared singletons and disposes the context; after that the view getters return
 * null.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;

import org.egret.android.gameloader.GameLoader;
import org.egret.android.util.LogFileWriter;
import org.egret.egretframeworknative.editor.EditTextOps;
import org.egret.egretframeworknative.egretjni.EGTAudioEngine;
import org.egret.egretframeworknative.egretjni.EGTBitmap;
import org.egret.egretframeworknative.egretjni.FileTool;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.egretframeworknative.plugin.deviceinfo.DeviceInfoPlugin;
import org.egret.egretframeworknative.plugin.networkinfo.NetworkInfoPlugin;
import org.egret.jsbridge.ExternalCallBridge;
import org.egret.runtime.keyevent.KeyEventListener;
import org.egret.runtime.nest.Nest;
import org.egret.runtime.net.NetContext;

/**
 * Starts the runtime for one engine: the context and its objects, the GL view inside the game's
 * layout, and the built-in script interfaces, whose lifecycle it forwards.
 */
public class EgretRuntime {
    private static final String TAG = "EgretRuntime";
    /**
     * Returned by getRuntimeVersion and written to the log when init runs.
     */
    private static final String RUNTIME_VERSION = "1.0.0";

    private FrameLayout frameLayout;
    private GL2JNIView gl2JNIView;
    /**
     * init clears this list and refills it in a fixed order, so a second init does not double the
     * entries. The list is notified in that same order on pause, resume and destroy.
     */
    private ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>();

    public static String getRuntimeVersion() {
        return RUNTIME_VERSION;
    }

    public void init(Context context, EgretGameEngineBase engine) {
        GameOptions options = GameOptions.getInstance();
        // egretRoot comes from GameOptions. When it is unset, setRootDir is not called and the
        // context's root is left as create made it.
        String egretRoot = options.getStringOption("egret.runtime.egretRoot");

        // The context is created before anything is stored in it or logged through it below.
        EgretContext.create();
        if (egretRoot != null) {
            EgretContext.setRootDir(new File(egretRoot));
        }
        EgretContext.info(TAG, "init " + RUNTIME_VERSION);

        EgretContext.putObject("app_context", context);
        EgretContext.putObject("net_context", new NetContext());
        EgretContext.putObject("game_loader", new GameLoader());

        FileTool.setAssetManager(context.getAssets());
        EGTBitmap.setContext(context);
        EGTAudioEngine.initEGTAudioEngine(context);
        // From here on, uncaught exceptions on any thread that has no handler of its own go to
        // EgretCrashHandle.
        Thread.setDefaultUncaughtExceptionHandler(new EgretCrashHandle());

        gl2JNIView = new GL2JNIView(context);
        // The GL view is registered twice: as ui_handler, and as key_event, since it is a
        // KeyEventSource.
        EgretContext.putObject("ui_handler", gl2JNIView);
        EgretContext.putObject("key_event", gl2JNIView);
        EditTextOps editTextOps = new EditTextOps(context);
        EgretContext.putObject("egtEditTextOp", editTextOps);

        // The text field sits under the GL view, in the same layout, so it can take the keyboard.
        frameLayout = new FrameLayout(context);
        frameLayout.addView(editTextOps.getEditView());
        frameLayout.addView(gl2JNIView);
        // The game view holds the focus; the text field takes keys only while text is edited.
        gl2JNIView.requestFocus();

        // The plugin manager starts only when GameOptions holds a non-empty plugin configuration.
        String pluginConfig = options.getStringOption("egret.runtime.pluginconfiguration");
        if (pluginConfig != null && !pluginConfig.isEmpty()) {
            EgretPluginManager.init(context, frameLayout, pluginConfig);
        }

        // Nest is set up before it is handed to the engine as the "nest" runtime interface.
        // destroy releases it.
        Nest.getInstance().init(engine, context);
        engine.setRuntimeInterface("nest", Nest.getInstance());

        lifecycleListeners.clear();
        lifecycleListeners.add(new DeviceInfoPlugin(engine));
        lifecycleListeners.add(new NetworkInfoPlugin(engine));
        lifecycleListeners.add(new KeyEventListener(engine));
        // Each built-in listener gets onCreate with the same context, in the order the listeners
        // were added.
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onCreate(context);
        }
    }

    /** The game's layout, holding the GL view; null before init. */
    public FrameLayout getGameView() {
        return frameLayout;
    }

    /** The game's layout, with the GL view's surface placed on top of the window or not. */
    public FrameLayout getGameViewOnTop(boolean onTop) {
        // Before init or after destroy, only the null layout is returned.
        if (gl2JNIView != null) {
            gl2JNIView.setZOrderOnTop(onTop);
        }
        return frameLayout;
    }

    /**
     * Forwards a key/value pair to the game's script through ExternalCallBridge.
     */
    public void callExternalInterface(String key, String value) {
        ExternalCallBridge.getInstance().postToJS(key, value);
    }

    public void onPause() {
        // Order on pause is the context's executor, then the GL view, then the listeners. onResume
        // keeps the same order.
        EgretContext.pauseExecutor();
        if (gl2JNIView != null) {
            gl2JNIView.onPause();
        }
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onPause();
        }
    }

    public void onResume() {
        EgretContext.resumeExecutor();
        if (gl2JNIView != null) {
            gl2JNIView.onResume();
        }
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onResume();
        }
    }

    /** Stops the game in the engine. */
    public void onStop() {
        // Nothing is queued if init never ran or destroy has already cleared the view.
        if (gl2JNIView != null) {
            // The renderer is captured in a local here, so the queued task still reaches it after
            // destroy sets gl2JNIView to null.
            final MyRenderer renderer = gl2JNIView.getRenderer();
            gl2JNIView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.stopGame();
                }
            });
        }
    }

    public void destroy() {
        for (LifecycleListener listener : lifecycleListeners) {
            // Each listener is told before the list is cleared and before the shared objects below
            // are released.
            listener.onDestory();
        }
        lifecycleListeners.clear();
        Nest.releaseInstance();
        EgretNativeUI.destory();
        // The static instance is cleared only while it still points at this runtime's view. A view
        // created later by another runtime therefore stays reachable.
        if (GL2JNIView.instance == gl2JNIView) {
            GL2JNIView.instance = null;
        }
        gl2JNIView = null;
        frameLayout = null;
        // Disposed last, after the listeners, Nest and the native UI have been released.
        EgretContext.dispose();
    }

    /** Deletes the game files the runtime keeps under egretRoot; its own log file stays. */
    public void deleteCache() {
        String egretRoot = GameOptions.getInstance().getStringOption("egret.runtime.egretRoot");
        if (egretRoot == null) {
            return;
        }
        // listFiles returns null when egretRoot does not exist or is not a directory, and then
        // nothing is deleted.
        File[] files = new File(egretRoot).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only the top-level log file is kept. A file with that name inside a subfolder is
            // deleted along with the folder.
            if (!file.getName().equals(LogFileWriter.LOG_FILE_NAME)) {
                deleteFile(file);
            }
        }
        EgretContext.info(TAG, "deleteCache " + egretRoot);
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. A plain file has null children and is deleted directly. Failures are
     * ignored, so a file that cannot be deleted also keeps its parent directory.
     */
    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Does nothing before init or after destroy.
     */
    public void reload() {
        if (gl2JNIView != null) {
            gl2JNIView.reload();
        }
    }
}
