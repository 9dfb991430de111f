/*
 * One TextWatcher with two behaviors picked by the constructor used; only afterTextChanged acts.
 * Kind 1 updates a length counter through ChildHomeActivity and mirrors the trimmed text into a
 * preview, showing a fixed Chinese placeholder that means no nickname yet when the text is blank.
 * Kind 0 clears the edit text whenever the first ref holds a value.
 */
package app.lorrevel.ui2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import kotlin.jvm.internal.Ref.ObjectRef;
import text.StringUtils;

public final class NameWatcher implements TextWatcher {
    public final int kind;
    public final Object first;
    public final Object second;
    public final KeyEvent.Callback third;

    public NameWatcher(final TextView preview, final TextView counter, final ChildHomeActivity activity) {
        this.kind = 1;
        this.first = preview;
        this.second = counter;
        this.third = activity;
    }

    public NameWatcher(final ObjectRef pending, final EditText editText, final ObjectRef other) {
        this.kind = 0;
        this.first = pending;
        this.third = editText;
        this.second = other;
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        switch(this.kind) {
            case 0: {
                if(((ObjectRef)this.first).element != null) {
                    ((EditText)this.third).getText().clear();
                }
                ((ObjectRef)this.first).element = null;
                ((ObjectRef)this.second).element = null;
                return;
            }
            default: {
                // The counter gets the untrimmed length, and 0 for a null editable.
                ChildHomeActivity.updateNicknameCount(((TextView)this.second), ((ChildHomeActivity)this.third), (editable == null ? 0 : editable.length()));
                String s = editable == null ? null : StringUtils.trim(editable.toString()).toString();
                if(s == null) {
                    s = "";
                }
                TextView preview = (TextView)this.first;
                // Whitespace-only input also shows the placeholder.
                if(StringUtils.isBlank(s)) {
                    s = "还没有昵称";
                }
                preview.setText(s);
                return;
            }
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
    }
}
