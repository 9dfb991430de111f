/*
 * Deferred action bound to an image answer panel; variant chooses what running it does. Variants 0
 * and 1 request the permissions for their flag through the panel's onDelete callback, and any
 * other variant clears the panel's image.
 */
package app.lorrevel.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredAction2 implements Function0 {
    public final int variant;
    public final ImageAnswerPanel controller;

    public DeferredAction2(ImageAnswerPanel imageAnswerPanel, int i) {
        this.variant = i;
        this.controller = imageAnswerPanel;
    }

    @Override
    public final Object invoke() {
        ImageAnswerPanel imageAnswerPanel = this.controller;
        switch (this.variant) {
            case 0:
                // Passes the permission list for false together with a follow-up action carrying
                // the same false flag.
                imageAnswerPanel.onDelete.invoke(GateHelpers.requiredPermissions(false), new DialogAction(imageAnswerPanel, false, 1));
                break;
            case 1:
                // Same as variant 0 but with the flag true for both the permission list and the
                // follow-up.
                imageAnswerPanel.onDelete.invoke(GateHelpers.requiredPermissions(true), new DialogAction(imageAnswerPanel, true, 1));
                break;
            default:
                // Every other variant clears the image by setting its URL to null.
                imageAnswerPanel.setImageUrl(null);
                break;
        }
        return Unit.INSTANCE;
    }
}
