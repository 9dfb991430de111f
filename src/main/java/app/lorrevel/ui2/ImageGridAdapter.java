/*
 * Feeds a grid of image cells from a list of Uris owned by an ImagePickerDialog. Each position
 * gets one ImageView, reused when the grid passes one back. The view and its Uri are then handed
 * to a BackgroundTaskLambda started through owner.scope.
 */
package app.lorrevel.ui2;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class ImageGridAdapter extends BaseAdapter {
    public final ArrayList uris;
    public final ImagePickerDialog owner;

    public ImageGridAdapter(ArrayList arrayList, ImagePickerDialog imagePickerDialog) {
        this.uris = arrayList;
        this.owner = imagePickerDialog;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.uris.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        Object obj = this.uris.get(i);
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
        return (Uri) obj;
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        // Ids are positions, so they change whenever the list is reordered.
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        ImageView imageView;
        // A recycled view of any other type is ignored and a fresh ImageView is built.
        if (view instanceof ImageView) {
            imageView = (ImageView) view;
        } else {
            imageView = null;
        }
        if (imageView == null) {
            imageView = new ImageView(this.owner.context);
        }
        // Width fills the column (-1 is MATCH_PARENT); height is 105 converted by owner.toPx.
        imageView.setLayoutParams(new AbsListView.LayoutParams(-1, this.owner.toPx(105)));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.rgb(235, 238, 244));
        // Clearing the drawable keeps a recycled view from showing the previous position's image.
        // The tag records which Uri the view is now bound to.
        imageView.setImageDrawable(null);
        imageView.setTag(this.uris.get(i));
        // The description asks to select the image by its 1-based number, so position 0 announces
        // image 1.
        imageView.setContentDescription("选择第 " + (i + 1) + " 张图片");
        Object obj = this.uris.get(i);
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
        Uri uri = (Uri) obj;
        z1.y.l(this.owner.scope, null, null, new BackgroundTaskLambda(imageView, uri, this.owner, null, 4), 3);
        return imageView;
    }
}
