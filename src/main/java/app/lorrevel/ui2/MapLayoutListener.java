package app.lorrevel.ui2;

import android.view.View;

/**
 * Tells the quiz map's owner once, after the first layout of a rebuilt map, that the coins have
 * their positions (PollingTask kind 2 runs onMapLayout). It removes itself, so rebuilding the map
 * does not pile up listeners.
 */
public final class MapLayoutListener implements View.OnLayoutChangeListener {
    public final QuizCalendarView map;

    public MapLayoutListener(QuizCalendarView map) {
        this.map = map;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.removeOnLayoutChangeListener(this);
        map.post(new PollingTask(2, map));
    }
}
