/*
 * Finishes an ImagePickerDialog with the URI at the tapped list position.
 */
package app.lorrevel.ui2;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class UriItemClickListener implements AdapterView.OnItemClickListener {
    public final ArrayList uris;

    public final ImagePickerDialog listener;

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // position indexes uris directly, so the list must match the adapter's order and size; a
        // position outside the list throws.
        Uri uri = (Uri) uris.get(position);
        int none = ImagePickerDialog.NONE;
        listener.finishWithUri(uri);
    }

    public UriItemClickListener(ArrayList arrayList, ImagePickerDialog imagePickerDialog) {
        this.listener = imagePickerDialog;
        this.uris = arrayList;
    }
}
