package app.lorrevel.ui2;

import android.content.Context;
import android.widget.LinearLayout;

/** The folded body of the scratchpad's question section; it is filled on the first unfold. */
public final class CollapsibleLayout extends LinearLayout {
    public CollapsibleLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
