package monitor;

import app.velbetra.android.service.MathLockService;

import app.lorrevel.ui2.LorreVelOverlay;

import kotlin.jvm.functions.Function0;

//OverlayController启动类和QuizGateOverlay启动类
public final class ControllerFactory implements Function0 {
    public final int kind;
    public final MathLockService service;

    public ControllerFactory(MathLockService mathLockService, int kind) {
        this.kind = kind;
        this.service = mathLockService;
    }

    @Override
    public final Object invoke() {
        // Kind 0 builds an OverlayController and any other kind a LorreVelOverlay, both on the
        // same service. Every call returns a new instance.
        switch (this.kind) {
            case 0:
                int i = MathLockService.DEFAULT_VALUE;
                return new OverlayController(this.service);

            default:
                int i2 = MathLockService.DEFAULT_VALUE;
                return new LorreVelOverlay(this.service);
        }
    }
}
