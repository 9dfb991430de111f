/*
 * Validates and submits the child profile dialog. A click checks the nickname length, maps the
 * checked radio button and the spinner position to strings from ChildProfile's lists, builds a
 * ChildProfile, and hands it with the dialog and button to a ChildHomeCoroutine on the activity's
 * scope.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class ChildProfileSubmitListener implements View.OnClickListener {
    public final EditText nicknameInput;
    public final ChildHomeActivity activity;
    public final ArrayList genderButtons;
    public final Spinner gradeSpinner;
    public final Button submitButton;
    public final RadioGroup genderGroup;
    public final AlertDialog dialog;

    public ChildProfileSubmitListener(EditText nicknameInput, ChildHomeActivity activity, ArrayList genderButtons, Spinner gradeSpinner, Button submitButton, RadioGroup genderGroup, AlertDialog dialog) {
        this.nicknameInput = nicknameInput;
        this.activity = activity;
        this.genderButtons = genderButtons;
        this.gradeSpinner = gradeSpinner;
        this.submitButton = submitButton;
        this.genderGroup = genderGroup;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        int genderIndex;
        int initMarker = ChildHomeActivity.INIT_MARKER;
        int nicknameLength = this.nicknameInput.length();
        EditText nicknameInput = this.nicknameInput;
        ChildHomeActivity activityRef = this.activity;
        ArrayList gbList = this.genderButtons;
        Spinner gradeSpinnerRef = this.gradeSpinner;
        Button submitBtn = this.submitButton;
        RadioGroup genderGrp = this.genderGroup;
        AlertDialog dlg = this.dialog;
        // The 10-character limit applies to the raw text length before y1.i_2.E0 is applied; on
        // failure, focus returns to the field and nothing is submitted.
        if (nicknameLength > 10) {
            activityRef.showMessage("请将昵称缩短到 10 个字以内");
            nicknameInput.requestFocus();
            return;
        }
        Collection col = gbList;
        int idx = 0;
        Iterator it = col.iterator();
        genderIndex = -1;
        // The checked button's position in genderButtons selects the gender, so that list must
        // follow ChildProfile.genders order; with no match the index stays -1 and maps to entry 0.
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            RadioButton rb = (RadioButton) it.next();
            if (rb.getId() == genderGrp.getCheckedRadioButtonId()) {
                genderIndex = idx;
                break;
            }
            idx++;
        }
        int gi = genderIndex < 0 ? 0 : genderIndex;
        String gender = (String) ChildProfile.genders.get(gi);
        // A spinner with no selection reports a negative position, which is clamped to 0, the
        // empty grade.
        int spinnerPos = gradeSpinnerRef.getSelectedItemPosition();
        if (spinnerPos < 0) spinnerPos = 0;
        String grade = (String) ChildProfile.grades.get(spinnerPos);
        String nickname = y1.i_2.E0(nicknameInput.getText().toString()).toString();
        ChildProfile profile = new ChildProfile(nickname, gender, grade);
        // Disabling the button first stops further taps from starting a second submission while
        // the coroutine, which receives the button, runs.
        submitBtn.setEnabled(false);
        z1.y.l(activityRef.scope, null, null, new ChildHomeCoroutine(activityRef, dlg, submitBtn, profile, null, 4), 3);
    }
}
