/*
 * Function0 for the feedback reply list. Mode 0 toggles an item: tapping the open item closes it,
 * and tapping another item closes the open one and opens the tapped one. Any other mode opens the
 * item directly.
 */
package app.lorrevel.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SessionSwitcher implements Function0 {
    public final int mode;
    public final FeedbackRepliesController controller;
    public final FeedbackReplyView item;

    public SessionSwitcher(FeedbackRepliesController feedback, FeedbackReplyView item, int mode) {
        this.mode = mode;
        this.controller = feedback;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                FeedbackRepliesController feedbackRepliesController = this.controller;
                FeedbackReplyView selected = feedbackRepliesController.selectedItem;
                kotlinx.coroutines.Job replyJob = feedbackRepliesController.replyJob;
                if (replyJob != null) {
                    // Any reply job still running is cancelled before the selected item's body is
                    // cleared, so it cannot write into a view that is being collapsed.
                    replyJob.cancel(null);
                }
                if (selected != null) {
                    selected.setExpanded(false);
                    selected.bodyLayout.removeAllViews();
                }
                feedbackRepliesController.selectedItem = null;
                FeedbackReplyView item = this.item;
                // When the tapped item was the selected one it stays closed, which turns a second
                // tap into a collapse.
                if (selected != item) {
                    feedbackRepliesController.openItem(item);
                }
                return Unit.INSTANCE;
            }
            default:
                this.controller.openItem(this.item);
                return Unit.INSTANCE;
        }
    }
}
