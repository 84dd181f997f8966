/*
 * Starts a full engine through helpers shared with the device info plugin test and checks two
 * outputs of EgretContext. The first is the level-filtered log, kept in memory while the engine
 * runs and written to egret/egret.log under the files directory. The second is debugger tips,
 * which appear as a dialog only when the debugger option has a non-empty value.
 */
package org.egret.egretframeworknative;

import static org.egret.egretframeworknative.plugin.deviceinfo.DeviceInfoPluginTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import org.egret.egretframeworknative.engine.Debugger;
import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.egretframeworknative.engine.GameOptions;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EgretContextTest {

    private EgretGameEngine engine;

    @After
    public void tearDown() {
        // A test that stops its own engine sets the field to null so it is not stopped twice.
        if (engine != null) stop(engine);
    }

    @Test
    public void levelsFilterWhatTheLogFileUnderEgretRootKeeps() throws Exception {
        engine = start();
        File logFile = new File(activity.getFilesDir(), "egret/egret.log");
        // Level 3 drops debug and info lines and keeps warn and error.
        EgretContext.setLogLevel(3);
        EgretContext.debug("T", "d-line");
        EgretContext.info("T", "i-line");
        EgretContext.warn("T", "w-line");
        EgretContext.error("T", "e-line");
        String log = EgretContext.getLogContent();
        assertFalse(log.contains("d-line") || log.contains("i-line"));
        assertTrue(log.contains(" W T:w-line\n") && log.contains(" E T:e-line\n"));
        // Out of range means everything again.
        EgretContext.setLogLevel(9);
        EgretContext.debug("T", "d-again");

        stop(engine);
        engine = null;
        // Once stopped, the in-memory log is gone; the file begins with what was in memory and
        // also holds the line logged after the level change.
        assertNull(EgretContext.getLogContent());
        String file = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
        assertTrue(file.startsWith(log) && file.contains(" D T:d-again\n"));
    }

    @Test
    public void debuggerShowsTipsOnlyWithTheOptionSet() throws Exception {
        engine = start();
        Debugger.print("tip 1");
        // An empty value counts as unset, so neither tip shows.
        GameOptions.getInstance().setOption("egret.runtime.debugger", "");
        Debugger.print("tip 2");
        // Runs the main looper so a dialog posted there would have appeared.
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        GameOptions.getInstance().setOption("egret.runtime.debugger", "on");
        Debugger.print("tip 3");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("tip 3", shadowOf(dialog).getMessage().toString());
    }
}
