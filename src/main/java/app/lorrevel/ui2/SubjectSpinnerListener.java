/*
 * Spinner listener that switches the AI provider settings shown when a different subject is
 * picked. It looks up the subject at the selected position and does nothing if that subject is
 * already current. Otherwise it loads that subject's config from AiSettingsStore, records the
 * subject, and fills the two fields with the model and key.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.util.List;

public final class SubjectSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final List<String> subjects;
    public final ObjectRef<String> selectedSubject;
    public final EditText titleField;
    public final EditText bodyField;
    public final AiSettingsStore repository;

    public SubjectSpinnerListener(List<String> list, ObjectRef objectRef, AiSettingsStore tutorRepository, EditText editText, EditText editText2) {
        this.subjects = list;
        this.selectedSubject = objectRef;
        this.repository = tutorRepository;
        this.titleField = editText;
        this.bodyField = editText2;
    }

    public final void onItemSelected(AdapterView<?> adapterView, View view, int n, long l) {
        String string = (String)this.subjects.get(n);
        ObjectRef objectRef = this.selectedSubject;
        // Picking the subject that is already current returns early, so text already typed into
        // the fields is not overwritten by stored values.
        if (Intrinsics.areEqual(string, objectRef.element)) {
            return;
        }
        // The config is loaded before the recorded subject changes, so if loading throws, the
        // previous subject stays current.
        AiProviderConfig aiProviderConfig = this.repository.loadConfig(string);
        objectRef.element = string;
        this.titleField.setText(aiProviderConfig.model);
        this.bodyField.setText(aiProviderConfig.key);
    }

    /**
     * Clearing the selection leaves both the recorded subject and the fields as they are.
     */
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
