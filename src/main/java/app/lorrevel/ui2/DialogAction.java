/*
 * Deferred UI action whose branch is fixed by kind. Kinds 0 and 1 open an ImagePickerDialog for an
 * AiTutorPanel or an ImageAnswerPanel and store it on that panel, so a repeated call does nothing
 * while the picker shows. Kind 2 starts permission setup on a PermissionSetupActivity. For the
 * pickers flag means camera; for setup it is the requested new state.
 */
package app.lorrevel.ui2;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import app.velbetra.android.lorrevel.PermissionSetupActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// 0/1：弹出图片选择对话框（已在显示时不重复弹出）；2：条件满足时启动权限设置协程。
public final class DialogAction implements Function0 {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DialogAction(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    /**
     * Always builds the setup variant, kind 2.
     */
    public DialogAction(boolean newState, PermissionSetupActivity context) {
        kind = 2;
        flag = newState;
        target = context;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    AiTutorPanel panel = (AiTutorPanel) target;
                    boolean camera = flag;
                    // A panel that is not showing gets no picker.
                    if (!panel.isPanelShowing()) {
                        return Unit.INSTANCE;
                    }
                    Dialog dialog = panel.voicePromptDialog;
                    if (dialog != null && dialog.isShowing()) {
                        return Unit.INSTANCE;
                    }
                    // Here the picker is shown before it is stored; the MultiStepCallback carries
                    // the panel and the camera flag back, with mode 0.
                    Dialog picker = new ImagePickerDialog(panel.host, camera, false, new MultiStepCallback(panel, camera, 0));
                    picker.show();
                    panel.voicePromptDialog = picker;
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    ImageAnswerPanel panel = (ImageAnswerPanel) target;
                    boolean camera = flag;
                    if (panel.closed) {
                        return Unit.INSTANCE;
                    }
                    Dialog dialog = panel.dialog;
                    // onPick acts as a gate and is only asked when no picker is showing; if it
                    // returns false, nothing opens.
                    if ((dialog != null && dialog.isShowing()) || !((Boolean) panel.onPick.invoke()).booleanValue()) {
                        return Unit.INSTANCE;
                    }
                    Context context = panel.context;
                    Dialog picker = new ImagePickerDialog(context, camera, true, new MultiStepCallback(panel, camera, 1));
                    // The window type has to be set before show, because it cannot change once the
                    // window has been added.
                    if (panel.removable) {
                        Window window = picker.getWindow();
                        if (window != null) {
                            window.setType(2032);
                        }
                    }
                    // Unlike case 0, the picker is stored before show, so the panel already holds
                    // it while show runs.
                    panel.dialog = picker;
                    picker.show();
                    return Unit.INSTANCE;
                }
            default:
                {
                    PermissionSetupActivity context = (PermissionSetupActivity) target;
                    if (flag) {
                        // All four flags have to allow it. Setting destroyed before the launch
                        // makes every later call skip this branch, so setup starts at most once.
                        if (context.startAllowed && !context.runtimePending
                                && !context.busy && !context.destroyed) {
                            context.destroyed = true;
                            // The lambda runs a PermissionSetupCoroutine in mode 2 with the
                            // continuation it is given.
                            z1.y.l(context.scope, null, null, (scope, cont) -> new PermissionSetupCoroutine(context, 2).run(cont), 3);
                        }
                    } else {
                        int i = PermissionSetupActivity.initialStep;
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
