/*
 * Keeps a busy flag and the current job under one monitor, so every check and change happens
 * atomically. lock must be paired with unlock. applyUpdate runs the applier only while the given
 * job is the stored, still active job and isAvailable holds. clearJob clears the stored job only
 * when the finished job matches it.
 */
package app.lorrevel.ui2;

/**
 * Serializes control switches and only lets an update install while control is fully off.
 */
public final class ModeSwitchGuard {
    public final kotlin.jvm.functions.Function0 autoModeFlag;
    public final kotlin.jvm.functions.Function0 updateFlag;
    public boolean busy;
    public kotlinx.coroutines.Job job;

    public ModeSwitchGuard(kotlin.jvm.functions.Function0 autoModeFlag, kotlin.jvm.functions.Function0 updateFlag) {
        this.autoModeFlag = autoModeFlag;
        this.updateFlag = updateFlag;
    }

    public final synchronized boolean isAvailable() {
        return !busy && (Boolean) autoModeFlag.invoke() && !(Boolean) updateFlag.invoke();
    }

    /**
     * With cancelPending, an update already in progress refuses the lock, and the stored job is
     * cancelled once busy is set.
     */
    public final synchronized void lock(boolean cancelPending) {
        if (cancelPending && (Boolean) updateFlag.invoke()) {
            throw new IllegalStateException("自律宝正在安装更新。请先在手机上完成或取消安装。");
        }
        if (busy) {
            throw new IllegalStateException("管控正在切换，请稍后再试");
        }
        busy = true;
        if (cancelPending) {
            kotlinx.coroutines.Job currentJob = job;
            if (currentJob != null) {
                currentJob.cancel(null);
            }
        }
    }

    public final synchronized void applyUpdate(kotlinx.coroutines.Job updateJob, kotlin.jvm.functions.Function0 applier) {
        // An inactive job rethrows its own cancellation exception before any other check.
        if (!updateJob.isActive()) {
            throw updateJob.getCancellationException();
        }
        if (job != updateJob || !isAvailable()) {
            throw new IllegalStateException("请先完全关闭管控，再更新自律宝");
        }
        applier.invoke();
    }

    public final synchronized void unlock() {
        busy = false;
    }

    public final synchronized void clearJob(kotlinx.coroutines.Job doneJob) {
        if (job == doneJob) {
            job = null;
        }
    }
}
