/*
 * Function0 with three deferred UI actions chosen by mode. Modes 0 and 1 open an options menu on
 * the host that lists the label resources of every ScratchColor or ScratchStyle entry. Mode 2
 * expands or collapses a question section and builds its contents on first use. The shared fields
 * hold different objects per mode and are cast back in invoke, so each constructor's assignments
 * must match the casts in its branch.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.enums.EnumEntries;
import app.widget.Callback;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ViewBuilderTask implements Function0 {
    public final int mode;
    public final View anchorView;
    public final Context context;
    public final View container;
    public final Object data;
    public final View icon;
    public final ScratchpadHost repository;
    public final Object renderer;
    public final View root;
    public final BackKeyFrameLayout sectionHost;

    /**
     * This mode 0 constructor differs from the mode 1 constructor only in where the Context sits
     * (fifth here, sixth there), and that position is what picks the mode.
     */
    public ViewBuilderTask(ScratchpadHost tutorRepository, BackKeyFrameLayout sectionFrame, Callback showPreview, ScratchView answerPad, Context context, Callback showFeedback, Callback setBusy, Callback showError, Callback onStartThread) {
        this.mode = 0;
        this.repository = tutorRepository;
        this.sectionHost = sectionFrame;
        this.root = showPreview;
        this.anchorView = answerPad;
        this.context = context;
        this.data = showFeedback;
        this.renderer = setBusy;
        this.container = showError;
        this.icon = onStartThread;
    }

    /**
     * In mode 1 the callback after the pad lands in data, and the Context is the sixth argument.
     */
    public ViewBuilderTask(ScratchpadHost tutorRepository, BackKeyFrameLayout sectionFrame, Callback setPreviewImage, ScratchView answerPad, Callback showPreview, Context context, Callback showFeedback, Callback setBusy, Callback showError) {
        this.mode = 1;
        this.repository = tutorRepository;
        this.sectionHost = sectionFrame;
        this.root = setPreviewImage;
        this.anchorView = answerPad;
        this.data = showPreview;
        this.context = context;
        this.renderer = showFeedback;
        this.container = setBusy;
        this.icon = showError;
    }

    public ViewBuilderTask(CollapsibleLayout sectionBody, ScratchpadHost tutorRepository, Context context, QuizQuestion question, LorreVel lorreVel, BackKeyFrameLayout backKeyFrameLayout, LinearLayout linearLayout, ImageView expandArrow, LinearLayout questionContent) {
        this.mode = 2;
        this.root = sectionBody;
        this.repository = tutorRepository;
        this.context = context;
        this.data = question;
        this.renderer = lorreVel;
        this.sectionHost = backKeyFrameLayout;
        this.container = linearLayout;
        this.icon = expandArrow;
        this.anchorView = questionContent;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        Context context = this.context;
        ScratchpadHost tutorRepository = this.repository;
        BackKeyFrameLayout backKeyFrameLayout = this.sectionHost;
        switch (i) {
            case 0:
                Callback callback = (Callback) this.root;
                ScratchView scratchView = (ScratchView) this.anchorView;
                Callback callback2 = (Callback) this.data;
                Callback callback3 = (Callback) this.renderer;
                Callback callback4 = (Callback) this.container;
                Callback callback5 = (Callback) this.icon;
                EnumEntries enumEntries = ScratchColor.getEntries();
                ArrayList arrayList = new ArrayList(d1.l_2.Z(enumEntries));
                Iterator it = enumEntries.iterator();
                while (it.hasNext()) {
                    arrayList.add(Integer.valueOf(((ScratchColor) it.next()).labelRes));
                }
                // Labels follow the enum's entry order, and the same entries object is handed to
                // SelectionHandler; the root callback serves both as the menu argument and as the
                // handler's third argument.
                tutorRepository.showOptionsMenu(backKeyFrameLayout, callback, arrayList, new SelectionHandler(scratchView, enumEntries, callback, context, callback2, callback3, callback4, callback5, 0));
                break;
            case 1:
                Callback callback6 = (Callback) this.root;
                ScratchView scratchView2 = (ScratchView) this.anchorView;
                Callback callback7 = (Callback) this.data;
                Callback callback8 = (Callback) this.renderer;
                Callback callback9 = (Callback) this.container;
                Callback callback10 = (Callback) this.icon;
                EnumEntries enumEntries2 = ScratchStyle.getEntries();
                ArrayList arrayList2 = new ArrayList(d1.l_2.Z(enumEntries2));
                Iterator it2 = enumEntries2.iterator();
                while (it2.hasNext()) {
                    arrayList2.add(Integer.valueOf(((ScratchStyle) it2.next()).labelRes));
                }
                // Handler arguments are ordered differently from mode 0: data goes third and root
                // fifth, and the handler is given mode 1.
                tutorRepository.showOptionsMenu(backKeyFrameLayout, callback6, arrayList2, new SelectionHandler(scratchView2, enumEntries2, callback7, context, callback6, callback8, callback9, callback10, 1));
                break;
            default:
                CollapsibleLayout sectionBody = (CollapsibleLayout) this.root;
                LinearLayout linearLayout = (LinearLayout) this.anchorView;
                QuizQuestion quizQuestion = (QuizQuestion) this.data;
                LorreVel lorreVel = (LorreVel) this.renderer;
                LinearLayout linearLayout2 = (LinearLayout) this.container;
                ImageView imageView = (ImageView) this.icon;
                // The body is built lazily on the first expand.
                if (sectionBody.getChildCount() == 0) {
                    // This callback is passed to addQuestionViews; when it is invoked with a
                    // picture, it opens the host's image preview in the section host over the
                    // given layout.
                    MultiModeCallback multiModeCallback = new MultiModeCallback(tutorRepository, backKeyFrameLayout, linearLayout2, 6);
                    LinearLayout stackLayout = new LinearLayout(context);
                    // The stack is vertical, padded 12, 6, 12 and 12 dp on the left, top, right
                    // and bottom.
                    stackLayout.setOrientation(1);
                    stackLayout.setPadding(Dialogs.dpToPx(context, 12), Dialogs.dpToPx(context, 6), Dialogs.dpToPx(context, 12), Dialogs.dpToPx(context, 12));
                    String catalogTopicHint = lorreVel.getCatalogTopicHint(quizQuestion);
                    // A hint for which y1.i_2.q0 returns true is dropped, so no label is added for
                    // it.
                    if (y1.i_2.q0(catalogTopicHint)) {
                        catalogTopicHint = null;
                    }
                    if (catalogTopicHint != null) {
                        stackLayout.addView(ScratchpadHost.createLabel(context, catalogTopicHint, ColorPalette.slate500));
                    }
                    ScratchpadHost.addQuestionViews(stackLayout, context, lorreVel, multiModeCallback, quizQuestion.getContentParts());
                    // Option rows are added only for questions that do not need a typed answer.
                    if (!quizQuestion.needsTypedAnswer()) {
                        Iterator it3 = quizQuestion.getOptionParts().iterator();
                        int i2 = 0;
                        while (it3.hasNext()) {
                            Object next = it3.next();
                            int i3 = i2 + 1;
                            // The index can only be negative after int overflow.
                            if (i2 < 0) {
                                a.a_2.U();
                                throw null;
                            }
                            List list = (List) next;
                            LinearLayout linearLayout3 = new LinearLayout(context);
                            // 48 is Gravity.TOP, so the letter lines up with the top of a
                            // multi-line option.
                            linearLayout3.setGravity(48);
                            // Option letters A, B, C, ...
                            TextView textLabel = ScratchpadHost.createLabel(context, String.valueOf((char) (i2 + 65)), ColorPalette.indigo600);
                            textLabel.setTypeface(Typeface.DEFAULT_BOLD);
                            textLabel.setPadding(0, Dialogs.dpToPx(context, 4), 0, 0);
                            // The letter column is 24 dp wide and the option content takes the
                            // remaining width through weight 1. Index 25 gives Z, and later
                            // indexes give the characters after it, such as [ for 26.
                            linearLayout3.addView(textLabel, new LinearLayout.LayoutParams(Dialogs.dpToPx(context, 24), -2));
                            LinearLayout stackLayout2 = new LinearLayout(context);
                            stackLayout2.setOrientation(1);
                            ScratchpadHost.addQuestionViews(stackLayout2, context, lorreVel, multiModeCallback, list);
                            linearLayout3.addView(stackLayout2, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                            // Rows are full width, with 6 dp between each row and the content
                            // above it.
                            layoutParams.topMargin = Dialogs.dpToPx(context, 6);
                            stackLayout.addView(linearLayout3, layoutParams);
                            i2 = i3;
                        }
                    }
                    sectionBody.addView(stackLayout);
                }
                // Visibility 0 is VISIBLE, so each call expands a hidden body and collapses a
                // visible one.
                ScratchpadHost.setQuestionExpanded(sectionBody, imageView, linearLayout, context, sectionBody.getVisibility() != 0);
                break;
        }
        return unit;
    }
}
