/*
 * Action that first runs the host's pending overlay removal, if any, and then reports the stored
 * integer to the listener.
 */
package app.lorrevel.ui2;

public final class ClearAndSetAction implements kotlin.jvm.functions.Function0 {
    public final ScratchpadHost holder;
    public final kotlin.jvm.functions.Function1 listener;
    public final int value;

    public ClearAndSetAction(ScratchpadHost answerStore, kotlin.jvm.functions.Function1 listener, int value) {
        this.holder = answerStore;
        this.listener = listener;
        this.value = value;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The host's client slot is read as a RemoveOverlayAction or null, and a value of another
        // type fails this cast. The overlay is removed before the listener runs.
        RemoveOverlayAction removeOverlayAction = (RemoveOverlayAction) this.holder.client;
        if (removeOverlayAction != null) {
            removeOverlayAction.invoke();
        }
        this.listener.invoke(Integer.valueOf(this.value));
        return kotlin.Unit.INSTANCE;
    }
}
