/*
 * Holds the locals of processBatches across suspension points: the day, the iterator and list
 * being walked, the JSON being built, the AiClient in use and the step reached in label.
 */
package app.lorrevel.ui2;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved state of StudyReportManager.processBatches while that call is suspended.
 */
public final class ContinuationState extends ContinuationImpl {

    public String day;
    public Iterator iterator;
    public List items;
    public JSONObject json;
    public Object result;
    public final StudyReportManager owner;
    public int label;
    public AiClient source;

    public ContinuationState(StudyReportManager studyReportManager, ContinuationImpl continuation) {
        super(continuation);
        this.owner = studyReportManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the high bit of label before re-entering processBatches with null arguments, so the
        // call takes its state from this object rather than from those arguments.
        this.label |= Integer.MIN_VALUE;
        return this.owner.processBatches(null, null, null, this);
    }
}
