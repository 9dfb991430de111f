/*
 * Maps one click to one AiTutorPanel call, chosen by the action code fixed at construction: 0
 * sends the question, 1 dismisses the overlay, and any other code clears the attachment by passing
 * two nulls.
 */
package app.lorrevel.ui2;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final AiTutorPanel target;

    public ActionClickListener(AiTutorPanel panel, int action) {
        this.action = action;
        target = panel;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.target.sendQuestion();
                return;
            case 1:
                this.target.dismissOverlay();
                return;
            default:
                this.target.setAttachment(null, null);
                return;
        }
    }
}
