/*
 * TextWatcher sharing a Kotlin Ref.ObjectRef with the code that created it, so a value that code
 * keeps can be reset from inside the watcher.
 */
package app.lorrevel.ui2;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Any edit, whatever the kind, resets state.element to null. Kind only tells instances apart, since all
 * branches act the same.
 */
public final class ClearOnTextChange implements TextWatcher {
    public final int kind;
    /**
     * This is the same ObjectRef the creator holds, so a write here is what the creator reads
     * next.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef state;

    public ClearOnTextChange(kotlin.jvm.internal.Ref.ObjectRef objectRef, int i) {
        this.kind = i;
        this.state = objectRef;
    }

    /**
     * Runs after each edit, so the reset happens with the new text already in place.
     */
    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.kind) {
            case 0:
                this.state.element = null;
                return;
            case 1:
                this.state.element = null;
                return;
            default:
                this.state.element = null;
                return;
        }
    }

    /**
     * The before and during callbacks do nothing, leaving the reset to afterTextChanged alone.
     */
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.kind;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.kind;
    }

    private final void ignoreChange0(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void ignoreChange1(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void ignoreChange2(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void ignoreChange3(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void ignoreChange4(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void ignoreChange5(int i, int i2, int i3, CharSequence charSequence) {
    }
}
