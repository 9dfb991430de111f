/*
 * Deferred action that restarts the AI tutor panel's recognizer with stored flags, and does
 * nothing when the panel is not showing.
 */
package app.lorrevel.ui2;

public final class ApplyDeviceStateAction implements kotlin.jvm.functions.Function0 {
    public final AiTutorPanel target;
    public final boolean enabled;
    public final boolean locked;

    public ApplyDeviceStateAction(AiTutorPanel aiTutorPanel, boolean enabled, boolean locked) {
        this.target = aiTutorPanel;
        this.enabled = enabled;
        this.locked = locked;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        AiTutorPanel aiTutorPanel = this.target;
        if (aiTutorPanel.isPanelShowing()) {
            boolean z = this.enabled;
            // The second argument is true only when both flags are true. For example,
            // enabled=false and locked=true passes (false, false).
            aiTutorPanel.startRecognizer(z, z && this.locked);
        }
        return kotlin.Unit.INSTANCE;
    }
}
