/*
 * Coroutine frame used by StudyReportManager.scheduleNext. On resume it stores the result, sets
 * the sign bit of the label and re-enters scheduleNext with itself.
 */
package app.lorrevel.ui2;

public final class CjContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public Object result;
	public int labelState;
	public final StudyReportManager owner;

	public CjContinuation(StudyReportManager studyReportManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = studyReportManager;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		this.result = obj;
		this.labelState |= Integer.MIN_VALUE;
		return StudyReportManager.scheduleNext(this.owner, this);
	}
}
