/*
 * ConnectivityManager callback that starts a coroutine task for its FeedbackRepliesController each
 * time a network becomes available.
 */
package app.lorrevel.ui2;

import android.net.ConnectivityManager;
import android.net.Network;

import kotlin.jvm.internal.Intrinsics;
import monitor.CoroutineTask;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {

    public final FeedbackRepliesController viewModel;

    public NetworkAvailabilityCallback(FeedbackRepliesController feedbackRepliesController) {
        this.viewModel = feedbackRepliesController;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        FeedbackRepliesController feedbackRepliesController = this.viewModel;
        // The task runs in the activity's lifecycle scope, so it is cancelled when that scope
        // ends. CoroutineTask is built with code 5, and each onAvailable starts a new one.
        z1.y.l(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(feedbackRepliesController.activity), null, null, new CoroutineTask(feedbackRepliesController, null, 5), 3);
    }
}
