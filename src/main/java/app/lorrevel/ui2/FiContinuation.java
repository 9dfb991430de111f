package app.lorrevel.ui2;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

public final class FiContinuation extends i1.c_2 {
    public Object result;
    public int labelState;
    public String key;
    public final SyncManager owner;

    public FiContinuation(SyncManager syncManager, i1.c_2 continuation) {
        super(continuation);
        this.owner = syncManager;
    }

    @Override
    public final Object k(Object obj) throws IOException, URISyntaxException, JSONException {
        this.result = obj;
        // Under the Kotlin suspend convention, the high bit of labelState marks a resume.
        // cacheImage then continues its saved state instead of starting anew.
        this.labelState |= Integer.MIN_VALUE;
        return this.owner.cacheImage(null, null, this);
    }
}
