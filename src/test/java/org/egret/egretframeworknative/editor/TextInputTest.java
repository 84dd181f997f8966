/*
 * Checks the two ways text reaches the engine: the edit box dialog opened from a JSON description,
 * and the in-view EditTextView field managed by EditTextOps. Each test builds a fresh activity and
 * a GL view registered as "ui_handler". Engine calls made on the GL thread are awaited through
 * EngineRecord rather than read at once.
 */
package org.egret.egretframeworknative.editor;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.*;
import android.widget.*;
import egret.standin.EngineRecord;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.egret.egretframeworknative.*;
import org.egret.egretframeworknative.egretjni.EditTextView;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    /**
     * maxLength 4 caps what the dialog sends; the keys after inputMode must be present for the
     * dialog to open.
     */
    private static final String BOX = "{\"title\":\"PIN\",\"text\":\"12\",\"inputMode\":2,\"inputFlag\":0,\"returnType\":1,\"maxLength\":4}";
    private Activity activity;
    private GL2JNIView glView;

    @Before
    public void setUp() {
        EngineRecord.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EgretNativeUI.init(activity);
        EgretContext.create();
        glView = new GL2JNIView(activity);
        EgretContext.putObject("ui_handler", glView);
    }

    @After
    public void tearDown() {
        EgretNativeUI.destory();
        // Cleared so the stored views do not carry into other tests.
        EgretContext.putObject("ui_handler", null);
        EgretContext.putObject("egtEditTextOp", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the engine got through nativeInsertText (on the GL thread), once count of them arrived. */
    private static List<String> inserted(int count) throws InterruptedException {
        List<String> out = new ArrayList<String>();
        for (EngineRecord.Call c : EngineRecord.await("nativeInsertText", count, 5000)) {
            out.add(new String((byte[]) c.arg(0), StandardCharsets.UTF_8));
        }
        return out;
    }

    @Test
    public void editBoxDialog() throws Exception {
        EgretNativeUI.showEditBoxDialog(BOX);
        idle();
        EditBoxDialog dialog = (EditBoxDialog) ShadowDialog.getLatestDialog();
        // The EditText is the second child of the content view's first child.
        EditText edit = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals("12", edit.getText().toString());
        // inputMode 2 with inputFlag 0 yields a signed numeric password field.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD, edit.getInputType());
        edit.setText("123456");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Six digits typed, four sent, because of maxLength.
        assertEquals(asList("1234"), inserted(1));
        assertFalse(dialog.isShowing());

        // a required key missing: nothing opens; cancelled: empty text
        EgretNativeUI.showEditBoxDialog("{\"title\":\"PIN\",\"text\":\"12\",\"inputMode\":2}");
        idle();
        // Without inputFlag, returnType and maxLength no new dialog is created, so the latest one
        // is still the first.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        EgretNativeUI.showEditBoxDialog(BOX);
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // The record was not cleared, so the earlier "1234" comes first; the cancel sends an empty
        // string.
        assertEquals(asList("1234", ""), inserted(2));
    }

    @Test
    public void textField() throws Exception {
        EditTextOps ops = new EditTextOps(activity);
        EgretContext.putObject("egtEditTextOp", ops);
        EditTextView field = ops.getEditView();
        FrameLayout root = new FrameLayout(activity);
        root.addView(glView);
        root.addView(field);
        activity.setContentView(root);

        field.setText("ab");
        field.append("c");
        field.setText("xyz");
        field.setText("x");
        // Only additions become inserts: "ab", then "c". "xyz" replaces the same number of
        // characters and sends nothing, and cutting it to "x" sends two backward deletes.
        assertEquals(asList("ab", "c"), inserted(2));
        assertEquals(2, EngineRecord.await("nativeDeleteBackward", 2, 5000).size());
        // Gives any late GL-thread call time to arrive, so an extra one would break the count of
        // four.
        Thread.sleep(100);
        assertEquals(4, EngineRecord.calls().size());

        field.requestFocus();
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The done action hands focus back to the GL view.
        assertTrue(glView.hasFocus());
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        imm.showSoftInput(field, 0);
        EGTJniShell.finishEditing();
        // finishEditing posts its work to the main looper, so the keyboard hides only after
        // idling.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
