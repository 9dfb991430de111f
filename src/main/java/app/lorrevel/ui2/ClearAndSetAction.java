package app.lorrevel.ui2;

/**
 * Any pending overlay removal runs first, then the listener receives value. pendingAction may be
 * null.
 */
public final class ClearAndSetAction implements p1.a_2 {
    public final AnswerStore holder;
    public final p1.l_2 listener;
    public final int value;

    public ClearAndSetAction(AnswerStore answerStore, p1.l_2 listener, int value) {
        this.holder = answerStore;
        this.listener = listener;
        this.value = value;
    }

    @Override // p1.a_2
    public final Object a() {
        RemoveOverlayAction removeOverlayAction = (RemoveOverlayAction) this.holder.pendingAction;
        if (removeOverlayAction != null) {
            removeOverlayAction.call();
        }
        this.listener.i(Integer.valueOf(this.value));
        return c1.i_2.a;
    }
}
