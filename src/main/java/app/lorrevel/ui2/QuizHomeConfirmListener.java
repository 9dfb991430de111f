/*
 * Dialog click handler that opens the password dialog through GateActivityBase.showPasswordDialog.
 * A new long box is created on each click and shared by a LongFieldSetter, which writes into it,
 * and a QuizHomeLaunchAction, which also receives the activity, flag, account manager, text and
 * usage tracker. Because the box is new each time, a value written on one click is not seen on the
 * next.
 */
package app.lorrevel.ui2;

import android.content.DialogInterface;

import app.velbetra.android.lorrevel.QuizHomeActivity;

public final class QuizHomeConfirmListener implements DialogInterface.OnClickListener {
	public final boolean flag;

	public final UsageTracker pending;
	public final QuizHomeActivity homeActivity;
	public final ParentAccountManager settings;
	public final String text;

	public QuizHomeConfirmListener(QuizHomeActivity homeActivity, String str, ParentAccountManager parentAccountManager, UsageTracker usageTracker, boolean flag) {
		this.homeActivity = homeActivity;
		this.flag = flag;
		this.settings = parentAccountManager;
		this.text = str;
		this.pending = usageTracker;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i) {
		kotlin.jvm.internal.Ref.LongRef intSelected = new kotlin.jvm.internal.Ref.LongRef();
		// The box starts at -1 until the setter writes into it.
		intSelected.element = -1L;
		LongFieldSetter intFieldSetter = new LongFieldSetter(intSelected, 0);
		QuizHomeLaunchAction launchAction = new QuizHomeLaunchAction(this.homeActivity, this.flag, this.settings, this.text, intSelected, this.pending);
		int none = QuizHomeActivity.NONE;
		GateActivityBase.showPasswordDialog(this.homeActivity, false, null, intFieldSetter, launchAction, 23);
	}
}
