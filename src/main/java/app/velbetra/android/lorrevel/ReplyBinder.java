package app.velbetra.android.lorrevel;

import app.lorrevel.ui2.FeedbackRepliesController;

/**
 * Ties the replies list to the feedback screen's lifecycle: it loads on start and watches the
 * network until stop.
 */
public final class ReplyBinder {
    private ReplyBinder() {
    }

    public static void bind(FeedbackRepliesController controller) {
        controller.activity.getLifecycle().addObserver(controller);
    }
}
