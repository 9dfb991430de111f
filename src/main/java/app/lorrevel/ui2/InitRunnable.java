package app.lorrevel.ui2;

/**
 * Takes down the current message (ToastHelper.dismissCurrent) on every run and keeps no state.
 */
public final class InitRunnable implements Runnable {
    @Override
    public final void run() {
        ToastHelper helper = ToastHelper.INSTANCE;
        ToastHelper.dismissCurrent();
    }
}
