package org.egret.egretframeworknative.egretjni;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field whose edits TextInputWrapper mirrors to the engine.
 */
public class EditTextView extends EditText {
    public EditTextView(Context context) {
        super(context);
    }
}
