/*
 * onCreate builds the layout: a title above an EditText. The input type, IME action, length limit,
 * text size and field size of the EditText come from the constructor values. It then moves the
 * window to x, y when both are given and asks for the keyboard. An editor action calls onEditDone,
 * which sends the text to the engine, hides the keyboard and dismisses the dialog. Unknown mode
 * codes fall back to plain text, unknown return types to no IME action, and unknown flags change
 * nothing.
 */
package org.egret.egretframeworknative.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.egret.egretframeworknative.EGTJniShell;

/**
 * The edit box the engine opens (EgretNativeUI.showEditBoxDialog). Done hands the typed text to
 * the engine; cancelling hands it empty text. x, y and fontSize are Integer.MIN_VALUE and width,
 * height -1 when not given.
 */
public class EditBoxDialog extends Dialog {

    // inputMode
    private static final int INPUT_MODE_ANY = 0;
    private static final int INPUT_MODE_EMAIL = 1;
    private static final int INPUT_MODE_NUMERIC = 2;
    private static final int INPUT_MODE_PHONE = 3;
    private static final int INPUT_MODE_URL = 4;
    private static final int INPUT_MODE_DECIMAL = 5;
    /**
     * Single line gets plain text, the same as ANY, in inputType.
     */
    private static final int INPUT_MODE_SINGLE_LINE = 6;

    // inputFlag
    private static final int INPUT_FLAG_PASSWORD = 0;
    /**
     * Password is code 0, so an inputFlag of 0 always gives a password field.
     */
    private static final int INPUT_FLAG_SENSITIVE = 1;
    private static final int INPUT_FLAG_CAPS_WORD = 2;
    private static final int INPUT_FLAG_CAPS_SENTENCE = 3;
    private static final int INPUT_FLAG_CAPS_ALL = 4;

    // returnType
    private static final int RETURN_TYPE_DONE = 1;
    /**
     * A returnType of 0, or any unlisted code, maps to IME_ACTION_NONE.
     */
    private static final int RETURN_TYPE_SEND = 2;
    private static final int RETURN_TYPE_SEARCH = 3;
    private static final int RETURN_TYPE_GO = 4;

    private final String title;
    private final String text;
    private final int inputMode;
    private final int inputFlag;
    private final int returnType;
    private final int maxLength;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int fontSize;
    /**
     * Created in onCreate. onEditDone uses it for the window token when hiding the keyboard.
     */
    private EditText editText;

    public EditBoxDialog(Context context, String title, String text, int inputMode, int inputFlag,
                         int returnType, int maxLength, int x, int y, int width, int height, int fontSize) {
        // A translucent theme without a title bar, so only the layout built in onCreate shows over
        // the game.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.title = title;
        this.text = text;
        this.inputMode = inputMode;
        this.inputFlag = inputFlag;
        this.returnType = returnType;
        this.maxLength = maxLength;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(getContext());
        titleView.setText(this.title);
        layout.addView(titleView);

        this.editText = new EditText(getContext());
        this.editText.setText(this.text);
        this.editText.setInputType(inputType());
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from covering the screen with its own
        // full-screen editor in landscape.
        this.editText.setImeOptions(imeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // A maxLength of 0 or less means no limit. The filter is set after setText, so an initial
        // text longer than maxLength is kept and only new input is cut. Example: with maxLength 8,
        // typing stops at 8 characters.
        if (this.maxLength > 0) {
            this.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
        }
        if (this.fontSize != Integer.MIN_VALUE) {
            // fontSize is taken in pixels, not scaled points.
            this.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.fontSize);
        }
        // A width or height of 0 or less falls back to full width or content height. For example,
        // width -1 gives MATCH_PARENT.
        layout.addView(this.editText, new LinearLayout.LayoutParams(
                this.width > 0 ? this.width : ViewGroup.LayoutParams.MATCH_PARENT,
                this.height > 0 ? this.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        // The window is moved only when both x and y are given. With LEFT|TOP gravity they count
        // in pixels from the top-left corner.
        if (this.x != Integer.MIN_VALUE && this.y != Integer.MIN_VALUE) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.gravity = Gravity.LEFT | Gravity.TOP;
            attrs.x = this.x;
            attrs.y = this.y;
            getWindow().setAttributes(attrs);
        }
        // Asks for the keyboard to show as the window gains focus, together with focusing the
        // field below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        this.editText.requestFocus();

        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any real IME action such as Done, Send or Go finishes the edit. IME_NULL comes
                // from the Enter key along with a key event. Only its key-down finishes, so the
                // key-up of the same press does not finish a second time.
                if (actionId != EditorInfo.IME_NULL || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    onEditDone(v.getText().toString());
                    return true;
                }
                // Enter's key-up, and IME_NULL without an event, are left to default handling.
                return false;
            }
        });

        // Cancelling (back) sends the engine empty text.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EGTJniShell.insertEmptyText();
            }
        });
    }

    /**
     * The text goes to the engine first; EGTJniShell queues it to the GL thread. Then the keyboard
     * is hidden using the field's window token while the window still exists, and the dialog
     * closes. dismiss does not fire the cancel listener, so no empty text follows.
     */
    private void onEditDone(String result) {
        EGTJniShell.insertText(result);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
        dismiss();
    }

    /**
     * Builds the InputType from inputMode, then changes it by inputFlag. Example: NUMERIC (2) with
     * PASSWORD (0) gives TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED |
     * TYPE_NUMBER_VARIATION_PASSWORD. EMAIL with PASSWORD instead replaces the whole type with a
     * text password.
     */
    private int inputType() {
        int type;
        switch (this.inputMode) {
            case INPUT_MODE_EMAIL:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case INPUT_MODE_NUMERIC:
                type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case INPUT_MODE_PHONE:
                type = InputType.TYPE_CLASS_PHONE;
                break;
            case INPUT_MODE_URL:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case INPUT_MODE_DECIMAL:
                type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case INPUT_MODE_SINGLE_LINE:
            case INPUT_MODE_ANY:
            default:
                type = InputType.TYPE_CLASS_TEXT;
                break;
        }
        switch (this.inputFlag) {
            case INPUT_FLAG_PASSWORD:
                // Number classes keep their class and flags and add the number-password variation.
                // Every other class, phone included, becomes a plain text password, losing its
                // email or URL variation.
                if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
                    type |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                } else {
                    type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                break;
            case INPUT_FLAG_SENSITIVE:
                // The flags below are OR-ed into whatever class the mode chose, number and phone
                // classes included.
                type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case INPUT_FLAG_CAPS_WORD:
                type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case INPUT_FLAG_CAPS_SENTENCE:
                type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case INPUT_FLAG_CAPS_ALL:
                type |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
        }
        return type;
    }

    /**
     * Maps returnType to the IME action on the keyboard's enter key. onCreate combines the result
     * with IME_FLAG_NO_EXTRACT_UI.
     */
    private int imeOptions() {
        switch (this.returnType) {
            case RETURN_TYPE_DONE:
                return EditorInfo.IME_ACTION_DONE;
            case RETURN_TYPE_SEND:
                return EditorInfo.IME_ACTION_SEND;
            case RETURN_TYPE_SEARCH:
                return EditorInfo.IME_ACTION_SEARCH;
            case RETURN_TYPE_GO:
                return EditorInfo.IME_ACTION_GO;
            default:
                return EditorInfo.IME_ACTION_NONE;
        }
    }
}
