package app.lorrevel.ui2;

public final class ContinuationWrapper extends i1.c_2 {
    public Object result;
    public int label;
    public final UpdateMonitor owner;

    public ContinuationWrapper(UpdateMonitor updateMonitor, i1.c_2 continuation) {
        super(continuation);
        this.owner = updateMonitor;
    }

    @Override // i1.c_2
    public final Object k(Object obj) {
        // The sign bit is set on the stored state number before monitorInstall is re-entered with
        // this object.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.monitorInstall(this);
    }
}
