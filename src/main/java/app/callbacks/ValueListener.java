package app.callbacks;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.lorrevel.ui.AiCommentPanel;

/**
 * Saved-state provider of a map-backed AiCommentPanel (kind 1): its current values go into a
 * Bundle as two parallel lists, "keys" and "values", the layout SavedStateHandle restores from.
 */
public final class ValueListener implements SavedStateRegistry.SavedStateProvider {
    public final int kind;
    public final Object target;

    public ValueListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Bundle saveState() {
        Map values = (LinkedHashMap) ((AiCommentPanel) this.target).context;
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<Object> saved = new ArrayList<>();
        for (Object entry : values.entrySet()) {
            keys.add((String) ((Map.Entry) entry).getKey());
            saved.add(((Map.Entry) entry).getValue());
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("keys", keys);
        bundle.putSerializable("values", saved);
        return bundle;
    }
}
