/*
 * Runs one backend request for an account session: either a public question bank fetch backed by
 * an on-device response cache, or a single feedback reply lookup, chosen by kind. For cached
 * families, invoke reads a stored response from a digest-named file, may return it without a
 * network call, and otherwise posts with the stored revision. It then saves new responses and
 * prunes the cache directory. Directory fetches also record a per-uid, per-book revision check
 * with a timestamp, which later list or search fetches read under the same device store lock.
 */
package app.lorrevel.ui2;

import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class CachedFetch implements kotlin.jvm.functions.Function1 {

    public final int kind; // 0 = cached public bank fetch, 1 = single feedback fetch
    public final ParentAccountManager client;
    public final String type;
    /**
     * Holds the cached revision string for kind 0 and the AccountReplyStore for kind 1; params
     * likewise holds the JSONObject body or the Long afterId, so invoke casts both by kind.
     */
    public final Object revision;
    public final String baseUrl;
    public final Object params;

    public CachedFetch(ParentAccountManager manager, String entityType, JSONObject requestBody, String endpoint, String cachedRevision) {
        this.kind = 0;
        this.client = manager;
        this.type = entityType;
        this.revision = cachedRevision;
        this.baseUrl = endpoint;
        this.params = requestBody;
    }

    public CachedFetch(final AccountReplyStore store, final ParentAccountManager client, final String replyId, final Long afterId, final String endpoint) {
        this.kind = 1;
        this.revision = store;
        this.client = client;
        this.type = replyId;
        this.baseUrl = endpoint;
        this.params = afterId;
    }

    @Override
    public final Object invoke(Object obj2) {
        try {
            if (this.kind != 0) {
                final AccountReplyStore store = (AccountReplyStore) this.revision;
                final ParentAccountManager client = this.client;
                final String replyId = this.type;
                final Long afterId = (Long) this.params;
                final String endpoint = this.baseUrl;
                AccountSession session = (AccountSession) obj2;
                AccountStore cache = store.store;
                // The request goes out only while this store is still the account cached in its
                // AccountStore and its account key equals the feedback address joined with the
                // session uid; otherwise an AuthException is thrown.
                if (cache.cachedAccount == store) {
                    String currentKey = store.account;
                    String childId = session.identity.uid;
                    if (Intrinsics.areEqual(currentKey, BackendAddress.url("/api/feedback\n").concat(childId))) {
                        JSONObject request = new JSONObject().put("replyId", replyId).put("since", afterId);
                        return client.postJson(endpoint, session.token, BackendAddress.url("/api/feedback"), request);
                    }
                }
                throw new AuthException(0);
            }

            final ParentAccountManager client = this.client;
            final String family = this.type;
            final JSONObject request = (JSONObject) this.params;
            final String endpoint = this.baseUrl;
            final String legacyRevision = (String) this.revision;
            AccountSession session = (AccountSession) obj2;
            // Families outside DataPatterns.tabNames skip the cache entirely and are posted as
            // given.
            if (!DataPatterns.tabNames.contains(family)) return client.postJson(family, session.token, endpoint, request);

            String deviceId = session.identity.uid;
            String unitId = request.optString("book");
            // The digest is taken before cacheVersion and ifRevision are added to the request
            // below, so it matches the name used when the response was stored.
            final String file = AiClient.digestOf(endpoint, deviceId, request);
            JSONObject cached = client.deviceStore.readCache(file);
            String storedRevision = cached != null ? cached.optString("revision") : null;
            boolean complete = family.equals("list") || family.equals("search");
            // Only list and search may skip the network, and only when the stored revision equals
            // the caller's revision and a recorded directory check for this uid and book saw the
            // same revision; e.g. a check at elapsed 100000 ms is still fresh at 159999 but not at
            // 160000.
            if (complete && storedRevision != null && storedRevision.equals(legacyRevision)) {
                AiClient store = client.deviceStore;
                boolean fresh;
                synchronized (store) {
                    kotlin.Pair check = (kotlin.Pair) ((LinkedHashMap) store.second).get(deviceId + ":" + unitId);
                    if (check == null) {
                        fresh = false;
                    } else {
                        String checkedRevision = (String) check.getFirst();
                        long checkedAt = ((Number) check.getSecond()).longValue();
                        // a directory check within the last minute confirmed this revision
                        fresh = storedRevision.equals(checkedRevision) && SystemClock.elapsedRealtime() - checkedAt < 60000L;
                    }
                }
                if (fresh) return cached;
            }
            request.put("cacheVersion", 1);
            // With a stored copy, the reply's unchanged flag is honoured only if its revision
            // equals the stored one; otherwise the IllegalStateException with a retry message is
            // thrown.
            if (storedRevision != null) request.put("ifRevision", storedRevision);
            if (family.equals("image")) request.put("direct", true);
            JSONObject fetched = client.postJson(family, session.token, endpoint, request);
            if (family.equals("image")) ImageTicketUtils.inlineImageData(fetched);
            if (fetched.optBoolean("unchanged")) {
                if (!(cached != null && Intrinsics.areEqual(fetched.optString("revision"), storedRevision))) {
                    throw new IllegalStateException("公共题库检查失败，请重试");
                }
                fetched = cached;
            } else {
                AiClient store = client.deviceStore;
                synchronized (store) {
                    String newRevision = fetched.optString("revision");
                    // A new response is stored only if its revision matches
                    // DataPatterns.hashPattern, it serializes to at most 4194304 bytes (4 MiB),
                    // and the directory exists or can be created; otherwise it is returned but not
                    // cached.
                    if (DataPatterns.hashPattern.matches(newRevision)) {
                        byte[] bytes = fetched.toString().getBytes(Charsets.UTF_8);
                        File cacheDir = (File) store.first;
                        if (bytes.length <= 4194304 && (cacheDir.isDirectory() || cacheDir.mkdirs())) {
                            AtomicFile atomicFile = new AtomicFile(new File(cacheDir, file));
                            try {
                                FileOutputStream stream = atomicFile.startWrite();
                                try {
                                    stream.write(bytes);
                                    atomicFile.finishWrite(stream);
                                } catch (Exception writeException) {
                                    // failWrite rolls back to the previous file, so a failed write
                                    // leaves the earlier cached copy in place.
                                    atomicFile.failWrite(stream);
                                    throw writeException;
                                }
                                // Pruning covers regular files only, ordered by comparator kind 8,
                                // newest lastModified first. The running total includes files
                                // already deleted, so once it passes 50331648 bytes every later
                                // file goes; e.g. 30, 20 and 1 MiB files lose the second and
                                // third.
                                File[] files = cacheDir.listFiles();
                                if (files != null) {
                                    ArrayList list = new ArrayList();
                                    for (File entry : files) {
                                        if (entry.isFile()) {
                                            list.add(entry);
                                        }
                                    }
                                    // newest first: everything past 800 files or 48 MiB in total is deleted
                                    Iterator iterator = d1.k_2.v0(list, new SortComparator2(8)).iterator();
                                    long total = 0L;
                                    int index = 0;
                                    while (iterator.hasNext()) {
                                        Object next = iterator.next();
                                        int nextIndex = index + 1;
                                        if (index < 0) {
                                            a.a_2.U();
                                            throw null;
                                        }
                                        File entry = (File) next;
                                        total += entry.length();
                                        if (index >= 800 || total > 50331648L) {
                                            entry.delete();
                                        }
                                        index = nextIndex;
                                    }
                                }
                            } catch (Throwable cacheThrowable) {
                                a.a_2.k(cacheThrowable);
                            }
                        }
                    }
                }
            }
            if (family.equals("directory")) {
                // Only directory fetches with a non-empty book record a check, mapping uid:book to
                // the returned revision and the current elapsedRealtime.
                if (unitId.length() > 0) {
                    AiClient store = client.deviceStore;
                    String newRevision = fetched.optString("revision");
                    synchronized (store) {
                        if (DataPatterns.hashPattern.matches(newRevision)) {
                            Map checks = (LinkedHashMap) store.second;
                            String key = deviceId + ":" + unitId;
                            Long now = SystemClock.elapsedRealtime();
                            checks.put(key, new kotlin.Pair(newRevision, now));
                            // After a put grows the map past 16 entries, one key taken from its
                            // key set is removed.
                            if (((LinkedHashMap) store.second).size() > 16) {
                                LinkedHashMap recent = (LinkedHashMap) store.second;
                                Set keys = recent.keySet();
                                recent.remove(d1.k_2.i0(keys));
                            }
                        }
                    }
                }
            }
            return fetched;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The unchecked generic cast lets checked exceptions such as JSONException leave invoke, which
     * cannot declare them, and the RuntimeException return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
