/*
 * Continuation used by SyncManager.resolveItems. Its public fields hold that method's working
 * values (region, items, maps, JSON iterators and objects) while it is suspended.
 */
package app.lorrevel.ui2;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResolveItemsContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public String region;
    public List items;
    public Map lookupMap;
    public Map indexMap;
    public Iterator iterator;
    public JSONObject parent;
    public JSONObject entry;
    public Iterator keys;
    public Iterator innerKeys;
    public JSONObject extra;
    public String key;
    public Object result;
    public int label;
    public final SyncManager owner;

    public ResolveItemsContinuation(SyncManager syncManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = syncManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Saves the resumed value, sets the sign bit of label and re-enters resolveItems with null
        // arguments. So resolveItems must take its state from this object.
        this.label |= Integer.MIN_VALUE;
        return owner.resolveItems(null, null, this);
    }
}
