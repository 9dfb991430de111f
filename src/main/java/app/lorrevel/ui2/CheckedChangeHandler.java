/*
 * One radio-group listener shared by three screens, with kind choosing the behaviour. Kind 0 saves
 * a re-answer limit on a LocalBankActivity session. Kind 1 forwards to
 * ParentRulesActivity.updateCustomInput. Any other kind shows a button only while a given option
 * is checked. first and second carry per-kind objects and are cast on every call, so the
 * constructor arguments must match the kind.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.velbetra.android.lorrevel.LocalBankActivity;
import app.velbetra.android.lorrevel.ParentRulesActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class CheckedChangeHandler implements RadioGroup.OnCheckedChangeListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public CheckedChangeHandler(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (this.kind) {
            case 0: {
                ArrayList arrayList = (ArrayList) this.first;
                LocalBankActivity activity = (LocalBankActivity) this.second;
                // The limit is the checked id's position in the list plus one, so the third button
                // gives 3. An id not in the list gives 0 and is ignored, as is re-checking the
                // current limit.
                int indexOf = arrayList.indexOf(Integer.valueOf(i)) + 1;
                if (indexOf <= 0 || indexOf == activity.getSession().getReanswerLimit()) {
                    return;
                }
                Object result;
                try {
                    // The session lock covers both the canUseBank() check and the write. When
                    // canUseBank() is false, nothing is saved and no message is shown.
                    synchronized (activity.getSession()) {
                        if (activity.canUseBank()) {
                            activity.getSession().setReanswerPolicy(indexOf, true);
                        }
                    }
                    result = Unit.INSTANCE;
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                // Any throwable from the save becomes a message instead of propagating. Either
                // way, the stored limit is read back next, so a skipped or failed save restores
                // the previous choice. That limit must lie between 1 and the list size.
                if (result instanceof Result.Failure) {
                    activity.showMessage("无法保存错题设置，请重试");
                }
                // Re-sync the checked button with the stored choice, whether or not saving succeeded.
                radioGroup.check(((Number) arrayList.get(activity.getSession().getReanswerLimit() - 1)).intValue());
                return;
            }
            case 1:
                ParentRulesActivity.updateCustomInput((EditText) this.first, (List) this.second, i);
                return;
            default: {
                View button = (Button) this.first;
                List options = (List) this.second;
                // 0 is VISIBLE and 8 is GONE, so the button shows only while the checked id equals
                // the second entry of the options list.
                button.setVisibility(i == ((Number) options.get(1)).intValue() ? 0 : 8);
                return;
            }
        }
    }
}
