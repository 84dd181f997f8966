/*
 * Starts the engine with a plugin configuration and checks what it yields: one setLibs call
 * listing the native libraries, then, once the surface is created, a plugin instance per loadable
 * configured class. Empty marker files in files/libs serve as libraries and jars. The plugin
 * classes live in this test so the app's class loader can supply them.
 */
package org.egret.egretframeworknative;

import static org.egret.egretframeworknative.plugin.deviceinfo.DeviceInfoPluginTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.FrameLayout;

import egret.standin.EngineRecord;
import java.io.File;
import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EgretPluginManagerTest {

    /** The plugin class the configuration names. */
    public static class Plugin {
        /**
         * Static so the test can read which layout init received.
         */
        static FrameLayout layout;

        public void init(Context context, FrameLayout layout) {
            Plugin.layout = layout;
        }
    }

    public static class Plugin2 extends Plugin {
    }

    private EgretGameEngine engine;

    @After
    public void tearDown() {
        stop(engine);
    }

    @Test
    public void configuredPluginsGetTheirLibrariesAndInstances() throws Exception {
        File libs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "libs");
        libs.mkdirs();
        for (String name : new String[] {"libfoo.so", "libbar.so", "libnopkg.so", "foo.jar", "baz.jar", "bad.jar"}) new File(libs, name).createNewFile();
        String cls = Plugin.class.getName();
        engine = start("egret.runtime.pluginconfiguration", "{\"plugins\":["
                + "{\"name\":\"foo\",\"packagelist\":\"a\",\"class\":\"" + cls + "\"},"
                + "{\"name\":\"nopkg\",\"class\":\"" + cls + "\"},"
                + "{\"name\":\"bar\",\"packagelist\":\"b\"},"
                + "{\"name\":\"nolib\",\"packagelist\":\"c\"},"
                + "{\"name\":\"baz\",\"packagelist\":\"d\",\"class\":\"" + Plugin2.class.getName() + "\"},"
                + "{\"name\":\"bad\",\"packagelist\":\"e\",\"class\":\"no.Such\"}]}");
        // Only foo and bar have both a package list and a matching lib<name>.so. nopkg's library
        // is skipped for lack of a package list, and nolib, baz and bad have no .so file.
        assertEquals(1, EngineRecord.calls("setLibs").size());
        assertArrayEquals(new String[] {new File(libs, "libfoo.so").getAbsolutePath(), new File(libs, "libbar.so").getAbsolutePath()},
                EngineRecord.calls("setLibs").get(0).args);

        // The surface's creation makes the instances. The JVM cannot read a dex jar: the class
        // loader over files/libs/foo.jar finds the class through its parent, the app's loader.
        new MyRenderer().onSurfaceCreated(null, null);
        assertEquals(Plugin.class, EgretPluginManager.getPluginInstance("foo").getClass());
        // init received the engine's own view.
        assertSame(engine.game_engine_get_view(), Plugin.layout);
        // No instance is made without a package list, nor without a class.
        assertNull(EgretPluginManager.getPluginInstance("nopkg"));
        assertNull(EgretPluginManager.getPluginInstance("bar"));
        // Each plugin gets its own class; one whose class will not load gets no instance.
        assertEquals(Plugin2.class, EgretPluginManager.getPluginInstance("baz").getClass());
        assertNull(EgretPluginManager.getPluginInstance("bad"));
    }
}
