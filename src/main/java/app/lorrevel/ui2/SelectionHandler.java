/*
 * One Function1 type serves three callbacks, chosen by kind. Kinds 0 and 1 take an index into the
 * scratch enum entries and set the scratch view's color, or its style plus the LINE tool, then
 * refresh the five tool buttons. Kind 2 takes a text delta from an AI stream, appends it to the
 * buffer and posts a task to show it. The generic fields mean different things depending on the
 * constructor used.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.os.Handler;

public final class SelectionHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;
    public final Object source;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object context;

    /**
     * Always builds kind 2, and here context holds the stream printer, not an Android Context.
     */
    public SelectionHandler(StreamBuffer buffer, Handler handler, kotlin.jvm.internal.Ref.BooleanRef booleanRef, AiTutorPanel panel, AiSnapshot snapshot, StringBuilder stringBuilder, kotlin.jvm.internal.Ref.BooleanRef booleanRef2, AiStreamPrinter printer) {
        this.kind = 2;
        this.target = buffer;
        this.source = handler;
        this.first = booleanRef;
        this.second = panel;
        this.third = snapshot;
        this.fourth = stringBuilder;
        this.fifth = booleanRef2;
        this.context = printer;
    }

    /**
     * Must be given kind 0 or 1, because any other kind takes the stream branch and casts target
     * to StreamBuffer.
     */
    public SelectionHandler(ScratchView scratchView, kotlin.enums.EnumEntries entries, androidx.appcompat.widget.AppCompatButton button, Context context, androidx.appcompat.widget.AppCompatButton button2, androidx.appcompat.widget.AppCompatButton button3, androidx.appcompat.widget.AppCompatButton button4, androidx.appcompat.widget.AppCompatButton button5, int kind) {
        this.kind = kind;
        this.target = scratchView;
        this.source = entries;
        this.first = button;
        this.context = context;
        this.second = button2;
        this.third = button3;
        this.fourth = button4;
        this.fifth = button5;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                ScratchView scratchView = (ScratchView) this.target;
                // Example: input 2 selects the third entry, and an index outside the entries
                // throws IndexOutOfBoundsException.
                scratchView.color = (ScratchColor) ((kotlin.enums.EnumEntries) this.source).get(((Number) obj).intValue());
                ScratchpadHost.updateToolButtons((androidx.appcompat.widget.AppCompatButton) this.first, (Context) this.context, scratchView, (androidx.appcompat.widget.AppCompatButton) this.second, (androidx.appcompat.widget.AppCompatButton) this.third, (androidx.appcompat.widget.AppCompatButton) this.fourth, (androidx.appcompat.widget.AppCompatButton) this.fifth);
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                ScratchView scratchView = (ScratchView) this.target;
                scratchView.style = (ScratchStyle) ((kotlin.enums.EnumEntries) this.source).get(((Number) obj).intValue());
                // Choosing a style also switches the tool to LINE, which choosing a color does
                // not.
                scratchView.tool = ScratchTool.LINE;
                ScratchpadHost.updateToolButtons((androidx.appcompat.widget.AppCompatButton) this.first, (Context) this.context, scratchView, (androidx.appcompat.widget.AppCompatButton) this.second, (androidx.appcompat.widget.AppCompatButton) this.third, (androidx.appcompat.widget.AppCompatButton) this.fourth, (androidx.appcompat.widget.AppCompatButton) this.fifth);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                String str = (String) obj;
                ((StreamBuffer) this.target).appendDelta(str);
                ((Handler) this.source).post(new AppendAndPostTask((kotlin.jvm.internal.Ref.BooleanRef) this.first, (StreamBuffer) this.target, (AiTutorPanel) this.second, (AiSnapshot) this.third, (StringBuilder) this.fourth, str, (kotlin.jvm.internal.Ref.BooleanRef) this.fifth, (Handler) this.source, (AiStreamPrinter) this.context));
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
