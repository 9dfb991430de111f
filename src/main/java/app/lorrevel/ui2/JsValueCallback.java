package app.lorrevel.ui2;

import android.webkit.ValueCallback;

public final class JsValueCallback implements ValueCallback {

    public final z1.k_2 continuation;

    public JsValueCallback(z1.k_2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String str = (String) value;
        z1.k_2 pending = this.continuation;
        // The string is handed on only while pending.x() is true. Otherwise it is dropped.
        if (pending.x()) {
            pending.g(str);
        }
    }
}
