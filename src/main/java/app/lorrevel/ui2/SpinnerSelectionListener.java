package app.lorrevel.ui2;

/**
 * Adapts spinner selection to a Function1 that receives only the selected position as an Integer;
 * the view and the row id are dropped.
 */
public final class SpinnerSelectionListener implements android.widget.AdapterView.OnItemSelectedListener {

    public SpinnerSelectionListener(kotlin.jvm.functions.Function1 listener) {
        this.listener = listener;
    }

    public final kotlin.jvm.functions.Function1 listener;

    @Override
    public final void onItemSelected(android.widget.AdapterView parent, android.view.View view, int position, long id) {
        listener.invoke(position);
    }

    /**
     * Clearing the selection is not reported to the listener.
     */
    @Override
    public final void onNothingSelected(android.widget.AdapterView parent) {
    }
}
