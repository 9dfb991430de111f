/*
 * Handles a click on one mode choice of the form. The listener stores every view, shared holder
 * and collaborator that AppUtils.selectMode needs, and forwards them all when a click passes the
 * guard. The Ref holders are shared by reference, so an element change made through one listener's
 * activeDispatcher or busy is seen by every listener built with the same holders. Plain values
 * such as text and enabled are fixed when the listener is built.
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

public final class GateFormClickListener implements View.OnClickListener {
    /**
     * The AuthMode this listener selects, compared by reference against activeDispatcher.element.
     */
    public final AuthMode dispatcher;
    /**
     * Passed to selectMode as the holder itself rather than its current value, so any change
     * selectMode makes to element reaches every listener that shares the holder.
     */
    public final Ref.ObjectRef activeDispatcher;
    /**
     * element is read afresh on each click rather than copied at construction, so a change made
     * after this listener was built still takes effect.
     */
    public final Ref.BooleanRef busy;
    public final Function1 callback;
    public final Ref.ObjectRef firstRef;
    public final Ref.ObjectRef secondRef;
    public final EditText firstField;
    public final EditText secondField;
    public final EditText thirdField;
    public final EditText fourthField;
    public final TextView firstLabel;
    public final ParentAccountManager apiClient;
    public final Ref.ObjectRef thirdRef;
    public final Ref.BooleanRef otherFlag;
    public final TextView secondLabel;
    public final GateActivityBase appContext;
    public final Ref.ObjectRef fourthRef;
    public final ImageView imageView;
    public final EditText fifthField;
    public final LinearLayout firstContainer;
    public final LinearLayout secondContainer;
    public final Button firstButton;
    /**
     * Captured by value at construction, unlike the Ref holders, so later changes by the caller do
     * not reach this listener.
     */
    public final String text;
    /**
     * A plain boolean fixed at construction; set a new listener to change it.
     */
    public final boolean enabled;
    public final Button secondButton;
    public final TextView thirdLabel;
    public final CheckBox checkBox;
    public final TextView fourthLabel;
    public final Ref.ObjectRef fifthRef;
    /**
     * Passed to selectMode as the same list object, so mutations made by either side are visible
     * to the other.
     */
    public final List items;
    public final LinkedHashMap entries;
    public final LinearLayout thirdContainer;
    public final ManagementAction operation;

    /**
     * Parameters are grouped by type (buttons, checkbox, fields, image, containers, labels,
     * values, holders, then collaborators and the flag), while the assignments below follow
     * another order. Each assignment pairs by name, so the two orders need not agree; keep the
     * call sites in parameter order.
     */
    public GateFormClickListener(
            Button firstButton,
            Button secondButton,
            CheckBox checkBox,
            EditText firstField,
            EditText secondField,
            EditText thirdField,
            EditText fourthField,
            EditText fifthField,
            ImageView imageView,
            LinearLayout firstContainer,
            LinearLayout secondContainer,
            LinearLayout thirdContainer,
            TextView firstLabel,
            TextView secondLabel,
            TextView thirdLabel,
            TextView fourthLabel,
            String text,
            LinkedHashMap entries,
            List items,
            Function1 callback,
            Ref.BooleanRef busy,
            Ref.BooleanRef otherFlag,
            Ref.ObjectRef activeDispatcher,
            Ref.ObjectRef firstRef,
            Ref.ObjectRef secondRef,
            Ref.ObjectRef thirdRef,
            Ref.ObjectRef fourthRef,
            Ref.ObjectRef fifthRef,
            ManagementAction operation,
            AuthMode dispatcher,
            ParentAccountManager apiClient,
            GateActivityBase appContext,
            boolean enabled) {
        this.dispatcher = dispatcher;
        this.activeDispatcher = activeDispatcher;
        this.busy = busy;
        this.callback = callback;
        this.firstRef = firstRef;
        this.secondRef = secondRef;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.fourthField = fourthField;
        this.firstLabel = firstLabel;
        this.apiClient = apiClient;
        this.thirdRef = thirdRef;
        this.otherFlag = otherFlag;
        this.secondLabel = secondLabel;
        this.appContext = appContext;
        this.fourthRef = fourthRef;
        this.imageView = imageView;
        this.fifthField = fifthField;
        this.firstContainer = firstContainer;
        this.secondContainer = secondContainer;
        this.firstButton = firstButton;
        this.text = text;
        this.enabled = enabled;
        this.secondButton = secondButton;
        this.thirdLabel = thirdLabel;
        this.checkBox = checkBox;
        this.fourthLabel = fourthLabel;
        this.fifthRef = fifthRef;
        this.items = items;
        this.entries = entries;
        this.thirdContainer = thirdContainer;
        this.operation = operation;
    }

    // Ignored while busy or when this dispatcher is already the active one.
    @Override
    public final void onClick(View view) {
        // != compares references, so the guard passes whenever activeDispatcher holds any other
        // object than dispatcher, including null.
        if (activeDispatcher.element != dispatcher && !busy.element) {
            // The argument order must match AppUtils.selectMode. Here otherFlag comes before busy, the
            // reverse of the constructor's order.
            app.valranix.AppUtils.selectMode(
                    firstButton,
                    secondButton,
                    checkBox,
                    firstField,
                    secondField,
                    thirdField,
                    fourthField,
                    fifthField,
                    imageView,
                    firstContainer,
                    secondContainer,
                    thirdContainer,
                    firstLabel,
                    secondLabel,
                    thirdLabel,
                    fourthLabel,
                    text,
                    entries,
                    items,
                    callback,
                    otherFlag,
                    busy,
                    activeDispatcher,
                    firstRef,
                    secondRef,
                    thirdRef,
                    fourthRef,
                    fifthRef,
                    operation,
                    dispatcher,
                    apiClient,
                    appContext,
                    enabled);
        }
    }
}
