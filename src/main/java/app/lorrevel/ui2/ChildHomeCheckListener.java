/*
 * Updates the preview image whenever the radio selection changes, choosing one of two bitmaps from
 * the activity's avatarCache according to which option was picked.
 */
package app.lorrevel.ui2;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ChildHomeCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final ArrayList<RadioButton> buttons;
    public final ImageView preview;
    public final ChildHomeActivity activity;

    public ChildHomeCheckListener(ArrayList<RadioButton> buttons, ImageView preview, ChildHomeActivity activity) {
        this.buttons = buttons;
        this.preview = preview;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // This stays -1 when no button in the list has checkedId, for example after the group is
        // cleared; position follows the list order, not the order of views in the group.
        int index = -1;
        int position = 0;
        Iterator<RadioButton> it = buttons.iterator();
        while (true) {
            if (it.hasNext()) {
                RadioButton next = it.next();
                if (next.getId() == checkedId) {
                    index = position;
                    break;
                }
                position++;
            } else {
                break;
            }
        }
        // 選択肢が 3 番目と同じなら 2 枚目の画像を使う
        int bitmapIndex = (Intrinsics.areEqual(d1.k_2.l0(ChildProfile.genders, index), d1.k_2.l0(ChildProfile.genders, 2))) ? 1 : 0;
        // avatarCache.a() must yield a list holding at least two bitmaps, since index 1 may be
        // requested.
        Bitmap bitmap = (Bitmap) ((List) activity.avatarCache.getValue()).get(bitmapIndex);
        preview.setImageBitmap(bitmap);
    }
}
