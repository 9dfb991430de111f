/*
 * Applies one of the home sheet's callback values to the owning ChildHomeSheet's views and returns
 * Unit. The card and tint branches both end by hiding the windowInsets view, and the compact
 * branch resizes the sheet and scrolls to the top only when the flag flips.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;

import a.a_2;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import android.view.View;

/**
 * One Function1 for three ChildHomeSheet callbacks chosen by action. 0 takes a card index
 * (Integer), 1 the demo's tint colour (Integer), and the rest a compact flag (Boolean). A wrong argument
 * type throws ClassCastException.
 */
public final class ViewStateUpdater implements Function1 {
    public final int action;
    public final ChildHomeSheet owner;

    public ViewStateUpdater(ChildHomeSheet childHomeSheet, int i) {
        this.action = i;
        this.owner = childHomeSheet;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.action) {
            case 0:
                // Only the card whose position equals the index is selected, and all others are
                // cleared; an index outside the list leaves none selected.
                int iIntValue = ((Integer) obj).intValue();
                ChildHomeSheet childHomeSheet = this.owner;
                ArrayList cards = childHomeSheet.cards;
                int size = cards.size();
                int i2 = 0;
                int i3 = 0;
                while (i3 < size) {
                    Object next = cards.get(i3);
                    i3++;
                    int i4 = i2 + 1;
                    if (i2 < 0) {
                        a_2.U();
                        throw null;
                    }
                    ((SelectableTabView) next).setSelected(i2 == iIntValue);
                    i2 = i4;
                }
                // Choosing a card hides the windowInsets view every time.
                childHomeSheet.windowInsets.setVisibility(View.GONE);
                return Unit.INSTANCE;
            case 1:
                int iIntValue2 = ((Integer) obj).intValue();
                ChildHomeSheet childHomeSheet2 = this.owner;
                SplitBarDrawable splitBarDrawable = childHomeSheet2.backdrop;
                View cover = childHomeSheet2.windowInsets;
                // The backdrop redraws only when the colour actually changes.
                if (splitBarDrawable.color != iIntValue2) {
                    splitBarDrawable.color = iIntValue2;
                    splitBarDrawable.invalidateSelf();
                }
                // The check leaves an already hidden cover untouched.
                if (cover.getVisibility() != View.GONE) {
                    cover.setVisibility(View.GONE);
                }
                return Unit.INSTANCE;
            default:
                boolean zBooleanValue = ((Boolean) obj).booleanValue();
                ChildHomeSheet childHomeSheet3 = this.owner;
                // A repeated value does nothing; a change animates from the root's current height
                // and jumps the scroller back to the top.
                if (childHomeSheet3.compact != zBooleanValue) {
                    childHomeSheet3.compact = zBooleanValue;
                    childHomeSheet3.animateHeight(childHomeSheet3.root.getHeight(), false);
                    childHomeSheet3.scroller.scrollTo(0, 0);
                }
                return Unit.INSTANCE;
        }
    }
}
