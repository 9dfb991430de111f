package app.lorrevel.ui2;

import java.io.Serializable;

/**
 * Holds the locals of checkForUpdates across suspension; label records where to resume.
 */
public final class SuspendResumeState extends i1.c_2 {
    public UpdateClient client;
    public z1.w0_2 reader;
    public Object resultValue;
    public q1.q_2 writer;
    public p1.a_2 callback;
    public q1.m_2 listener;
    public Serializable payload;
    public c1.i_2 result;
    public int label;
    public final UpdateManager owner;

    public SuspendResumeState(UpdateManager updateManager, i1.c_2 continuation) {
        super(continuation);
        this.owner = updateManager;
    }

    @Override
    public final Object k(Object obj) {
        this.resultValue = obj;
        // Setting the sign bit marks the call as a resumption, so checkForUpdates reuses this
        // state instead of starting over.
        this.label |= Integer.MIN_VALUE;
        return this.owner.checkForUpdates(null, null, null, null, this);
    }
}
