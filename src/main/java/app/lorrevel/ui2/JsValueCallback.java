package app.lorrevel.ui2;

import android.webkit.ValueCallback;

public final class JsValueCallback implements ValueCallback {

    public final kotlinx.coroutines.CancellableContinuation continuation;

    public JsValueCallback(kotlinx.coroutines.CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String str = (String) value;
        kotlinx.coroutines.CancellableContinuation pending = this.continuation;
        // The string is handed on only while pending.isActive() is true. Otherwise it is dropped.
        if (pending.isActive()) {
            pending.resumeWith(str);
        }
    }
}
