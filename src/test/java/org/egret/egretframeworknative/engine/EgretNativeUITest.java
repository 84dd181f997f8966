/*
 * Checks EgretNativeUI's static helpers against Robolectric shadows: toasts, error tips, the
 * loading bar and dialog, the hashed device id, display size and network state. The UI calls post
 * their work, so each is followed by idle() before the result is read. tearDown resets the static
 * context and loading bar between tests.
 */
package org.egret.egretframeworknative.engine;

import static org.egret.egretframeworknative.plugin.deviceinfo.DeviceInfoPluginTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.egret.egretframeworknative.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EgretNativeUITest {

    @After
    public void tearDown() {
        // Static state outlives a test, so both the context and the loading bar are cleared.
        EgretNativeUI.destory();
        EgretNativeUI.destoryLoadingBar();
    }

    @Test
    public void showsToastsDialogsAndTips() {
        EgretNativeUI.init(Robolectric.buildActivity(Activity.class).setup().get());
        EgretNativeUI.showToast("hello", "0");
        idle();
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom view whose R.id.title shows the text, and it is placed at the
        // bottom.
        assertEquals("hello", ((TextView) toast.getView().findViewById(R.id.title)).getText());
        assertEquals(Gravity.BOTTOM, toast.getGravity());

        // An empty message shows no dialog.
        EgretNativeUI.showErrorTips("");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        EgretNativeUI.showErrorTips("broken");
        idle();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        assertEquals("broken", shadowOf(tip).getMessage().toString());
        // The tip shows the app's R.drawable.icon.
        assertEquals(R.drawable.icon, shadowOf(tip).getIconId());

        EgretNativeUI.showLoadingBar("Loading", "wait");
        idle();
        Dialog bar = ShadowDialog.getLatestDialog();
        assertTrue(bar.isShowing());
        assertEquals("Loading", shadowOf(bar).getTitle().toString());
        EgretNativeUI.dismissLoadingBar();
        idle();
        assertFalse(bar.isShowing());
        EgretNativeUI.showDialog("Title", "text");
        idle();
        // showDialog shows the same dialog object as the loading bar again, now with the new
        // title.
        assertTrue(bar.isShowing());
        assertEquals("Title", shadowOf(bar).getTitle().toString());

        // Work posted before destory finds no context when it runs: it is dropped.
        EgretNativeUI.showDialog("Late", "text");
        EgretNativeUI.showToast("late", "0");
        EgretNativeUI.showErrorTips("late");
        EgretNativeUI.showEditBoxDialog("{\"title\":\"\",\"text\":\"\",\"inputMode\":0,\"inputFlag\":0,\"returnType\":0,\"maxLength\":9}");
        EgretNativeUI.destory();
        // Passes as long as the dropped work raises nothing when the looper runs.
        idle();
    }

    @Test
    public void reportsDeviceIdDisplayAndNetwork() {
        // Before init there is no context, and the status is false.
        assertFalse(EgretNativeUI.getNetStatus());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EgretNativeUI.init(activity);
        String hash = EgretNativeUI.getHashDeviceId();
        // The id is hashed to 32 lowercase hex characters.
        assertTrue(hash, hash.matches("[0-9a-f]{32}"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        // The hash follows ANDROID_ID, so changing that setting changes the result.
        assertNotEquals(hash, EgretNativeUI.getHashDeviceId());

        // Robolectric's default display is 320 by 470, and it is reported here as 470*320.
        assertEquals("470*320", EgretNativeUI.getDisplayMetricsInfo());

        assertTrue(EgretNativeUI.getNetStatus());
        // With no active network, the status turns false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(EgretNativeUI.getNetStatus());
    }
}
