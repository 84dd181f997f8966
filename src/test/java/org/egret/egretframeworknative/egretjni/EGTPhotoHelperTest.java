/*
 * Drives an image pick from start to finish. EGTPhotoHelper starts a GET_CONTENT request for
 * images, and the test answers it through WDESAndroidAS.onActivityResult with a media document
 * URI. A test media provider resolves that URI to a file path, and EngineRecord logs the native
 * callbacks. A completed pick must report the path exactly once, and a cancelled one must report
 * nothing.
 */
package org.egret.egretframeworknative.egretjni;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.MediaStore;
import egret.standin.EngineRecord;
import java.util.Arrays;
import org.egret.egretframeworknative.engine.EgretBaseActivity;
import org.egret.java.WDESAndroidAS.WDESAndroidAS;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EGTPhotoHelperTest {
    /**
     * Captured when the test object is built, so tearDown can put back the default handler if the
     * code under test replaces it.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<WDESAndroidAS> controller;

    @After
    public void tearDown() {
        // controller stays null if setup threw, so the activity is only wound down once it was
        // built.
        if (controller != null) controller.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** The media store: image 42 lies at /sdcard/DCIM/p.png. */
    public static class Media extends ContentProvider {
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            // Only the selection argument "42" gets a row, and any other id gives an empty cursor.
            // The row holds one value, so the query must ask for exactly one column, or
            // MatrixCursor rejects the row.
            if (args[0].equals("42")) c.addRow(new Object[]{"/sdcard/DCIM/p.png"});
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The activity started for a result (the stand-in shadows EgretBaseActivity, so ShadowActivity is not at hand). */
    private static ShadowActivity.IntentForResult nextPick() {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // Takes the next pending start-for-result from the shadow instrumentation, so each pick is
        // read once.
        return ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
    }

    @Test
    public void pickImage() throws Exception {
        EngineRecord.clear();
        controller = Robolectric.buildActivity(WDESAndroidAS.class).setup();
        WDESAndroidAS app = controller.get();
        // Registered after setup, so the helper's lookups on the media authority reach this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Media());

        EGTPhotoHelper.pickImage(5);
        ShadowActivity.IntentForResult pick = nextPick();
        assertEquals(Arrays.asList(Intent.ACTION_GET_CONTENT, "image/*", EgretBaseActivity.PICK_PHOTO),
                Arrays.asList(pick.intent.getAction(), pick.intent.getType(), pick.requestCode));
        // The document id decodes to image:42, and the 42 after the colon is the selection
        // argument the provider matches.
        Uri doc = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        app.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(doc));
        // The callback may come from another thread, so the test waits up to five seconds for one
        // call.
        EngineRecord.await("nativeCallBack", 1, 5000);
        assertEquals(Arrays.asList("native_select_image_callback", "/sdcard/DCIM/p.png"),
                Arrays.asList(EngineRecord.calls("nativeCallBack").get(0).args));

        EGTPhotoHelper.pickImage(6);
        app.onActivityResult(nextPick().requestCode, Activity.RESULT_CANCELED, null);
        // Gives any late callback time to land before checking that the cancelled pick added none.
        Thread.sleep(300);
        assertEquals(1, EngineRecord.calls("nativeCallBack").size());
    }
}
