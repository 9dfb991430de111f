package app.widget;

import android.content.Context;

/** A tool button of the scratchpad's tool row (pen, eraser, line style, colour, clear). */
public class Callback extends androidx.appcompat.widget.AppCompatButton {
    public Callback(Context context) {
        super(context);
    }
}
