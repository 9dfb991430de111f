/*
 * Handles checked-state changes for three kinds of toggle. Kind 0 shows or masks two EditText
 * fields together. Kind 1 adds or removes an option letter in QuizActivity's selection and delays
 * a follow-up. Other kinds make the same edit to an overlay's lastInput and save a draft.
 */
package app.lorrevel.ui2;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.velbetra.android.lorrevel.QuizActivity;

import d1.CollectionUtils;
import collections.IterableUtils;
import text.ReplaceUtils;

import java.util.ArrayList;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public ToggleListener(final int kind, final Object first, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean checked) {
        switch(this.kind) {
            case 0: {
                // Checked removes the password mask and unchecked restores it; each field's cursor
                // is then placed at the end of its text.
                ArrayList fields = (ArrayList)CollectionUtils.arrayListOf(new EditText[]{((EditText)this.first), ((EditText)this.second)});
                for(Object field: fields) {
                    ((EditText)field).setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
                    ((EditText)field).setSelection(((EditText)field).getText().length());
                }
                return;
            }
            case 1: {
                QuizActivity activity = (QuizActivity)this.first;
                String option = (String)this.second;
                // Checked appends the option and sorts the characters, so "CA" plus "B" gives
                // "ABC"; unchecked replaces the option with an empty string.
                String s = checked ? IterableUtils.joinToString(CollectionUtils.sorted((activity.selectedOptions + option).toCharArray()), "", null, 62) : ReplaceUtils.replace(activity.selectedOptions, option, "");
                activity.selectedOptions = s;
                // Removing the callback before posting restarts the 300 ms wait, so rapid toggles
                // run selectionRunnable once, after the last one.
                activity.handler.removeCallbacks(activity.selectionRunnable);
                activity.handler.postDelayed(activity.selectionRunnable, 300L);
                activity.updateSubmitButton();
                return;
            }
            default: {
                String option = (String)this.second;
                LorreVelOverlay panel = (LorreVelOverlay)this.first;
                // Same sorted append or removal as kind 1, but the draft is saved at once, with no
                // delay.
                panel.lastInput = checked ? IterableUtils.joinToString(CollectionUtils.sorted((panel.lastInput + option).toCharArray()), "", null, 62) : ReplaceUtils.replace(panel.lastInput, option, "");
                panel.saveDraft();
                return;
            }
        }
    }
}
