/*
 * Runs the form setup once: on the first attach of root it removes itself and calls
 * AppUtils.selectMode with the result of d1.k_2.j0(options), cast to AuthMode, as the starting
 * mode. Every field except root and options is passed straight on, so this class adds no logic of
 * its own beyond choosing the moment of the call and the starting mode.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;


/**
 * Defers binding of the login form until root is attached to a window, then passes every captured
 * view, shared holder and callback to AppUtils.selectMode in one call.
 */
public final class ReviewAttachListener implements View.OnAttachStateChangeListener {
    public final LinearLayout root;
    /**
     * Whatever d1.k_2.j0 returns from this list must be an AuthMode; any other type throws
     * ClassCastException at attach time, not at construction.
     */
    public final List options;
    /**
     * Each Ref.ObjectRef is the same holder object the caller passed in, so anything
     * AppUtils.selectMode stores in it is visible to every other holder of that reference.
     */
    public final Ref.ObjectRef codeRef;
    public final Function1 onResult;
    public final Ref.ObjectRef timerRef;
    public final Ref.ObjectRef submitRef;
    public final EditText emailInput;
    public final EditText codeInput;
    public final EditText passwordInput;
    public final EditText confirmInput;
    public final TextView titleView;
    public final ParentAccountManager accountManager;
    public final Ref.ObjectRef selectedRef;
    /**
     * busy is a shared BooleanRef like the object refs, so a flag set inside selectMode stays
     * visible to every other holder of the same BooleanRef.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef busy;
    public final TextView statusView;
    public final GateActivityBase host;
    public final Ref.ObjectRef tagRef;
    public final ImageView avatarView;
    public final EditText nicknameInput;
    public final LinearLayout codeRow;
    public final LinearLayout passwordRow;
    public final Button primaryButton;
    /**
     * changed is shared the same way as busy.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef changed;
    /**
     * account and enabled are plain values taken at construction; a later change by the caller
     * does not reach selectMode.
     */
    public final String account;
    public final boolean enabled;
    public final Button secondaryButton;
    public final TextView errorView;
    public final CheckBox agreeBox;
    public final TextView footerView;
    public final Ref.ObjectRef pendingRef;
    public final List choices;
    /**
     * cache is the caller's own map, passed by reference, so entries selectMode adds or removes
     * show up for every holder of it, in insertion order.
     */
    public final LinkedHashMap cache;
    public final LinearLayout buttonRow;
    public final ManagementAction actions;

    /**
     * The constructor takes thirty-four arguments in field order, which differs from selectMode's
     * parameter order; when adding a value, place it in both lists by name, not by position.
     */
    public ReviewAttachListener(LinearLayout root, List options, Ref.ObjectRef codeRef, Function1 onResult,
            Ref.ObjectRef timerRef, Ref.ObjectRef submitRef, EditText emailInput, EditText codeInput,
            EditText passwordInput, EditText confirmInput, TextView titleView, ParentAccountManager accountManager,
            Ref.ObjectRef selectedRef, kotlin.jvm.internal.Ref.BooleanRef busy, TextView statusView, GateActivityBase host, Ref.ObjectRef tagRef,
            ImageView avatarView, EditText nicknameInput, LinearLayout codeRow, LinearLayout passwordRow,
            Button primaryButton, kotlin.jvm.internal.Ref.BooleanRef changed, String account, boolean enabled, Button secondaryButton,
            TextView errorView, CheckBox agreeBox, TextView footerView, Ref.ObjectRef pendingRef, List choices,
            LinkedHashMap cache, LinearLayout buttonRow, ManagementAction actions) {
        this.root = root;
        this.options = options;
        this.codeRef = codeRef;
        this.onResult = onResult;
        this.timerRef = timerRef;
        this.submitRef = submitRef;
        this.emailInput = emailInput;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.confirmInput = confirmInput;
        this.titleView = titleView;
        this.accountManager = accountManager;
        this.selectedRef = selectedRef;
        this.busy = busy;
        this.statusView = statusView;
        this.host = host;
        this.tagRef = tagRef;
        this.avatarView = avatarView;
        this.nicknameInput = nicknameInput;
        this.codeRow = codeRow;
        this.passwordRow = passwordRow;
        this.primaryButton = primaryButton;
        this.changed = changed;
        this.account = account;
        this.enabled = enabled;
        this.secondaryButton = secondaryButton;
        this.errorView = errorView;
        this.agreeBox = agreeBox;
        this.footerView = footerView;
        this.pendingRef = pendingRef;
        this.choices = choices;
        this.cache = cache;
        this.buttonRow = buttonRow;
        this.actions = actions;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        // Removing the listener before calling selectMode means the form is bound at most once,
        // even if root is detached and attached again.
        this.root.removeOnAttachStateChangeListener(this);
        AuthMode option = (AuthMode) d1.k_2.j0(this.options);
        // The arguments run as buttons and checkbox, inputs, avatar, rows, text views, then plain
        // values and collections, the callback, the Boolean and object refs, actions, the chosen
        // mode, the manager, host and enabled.
        app.valranix.AppUtils.selectMode(this.primaryButton, this.secondaryButton, this.agreeBox, this.emailInput, this.codeInput,
                this.passwordInput, this.confirmInput, this.nicknameInput, this.avatarView, this.codeRow,
                this.passwordRow, this.buttonRow, this.titleView, this.statusView, this.errorView, this.footerView,
                this.account, this.cache, this.choices, this.onResult, this.busy, this.changed, this.codeRef,
                this.timerRef, this.submitRef, this.selectedRef, this.tagRef, this.pendingRef, this.actions, option,
                this.accountManager, this.host, this.enabled);
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
    }
}
