/*
 * Saved state for a suspended StudyReportManager.processJob call: its fields hold the values that
 * must survive a suspension, and resuming re-enters processJob with this object.
 */
package app.lorrevel.ui2;

import java.io.IOException;
import java.time.LocalDate;

import org.json.JSONException;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReloadContinuation extends ContinuationImpl {
    public String pendingId;
    public AiClient session;
    public LocalDate startDate;
    public LocalDate endDate;
    public boolean started;
    public Object result;
    public int label;
    public final StudyReportManager this$0;

    public ReloadContinuation(StudyReportManager studyReportManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = studyReportManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label so that processJob can tell a resumed call from a fresh one.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.processJob(null, null, this);
    }
}
