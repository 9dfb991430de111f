/*
 * Records quiz usage and setup events for the signed-in owner and uploads them in throttled
 * batches. An EventStore file holds per-owner state: an enabled flag, a generation id, seen ids,
 * pending events and hourly usage. setSessionEnabled rewrites that file whole. sendSnapshot and
 * flushUsage act only while the store reports a generation for the current owner. Tasks are
 * offered to executor, uploads are launched on scope, and flushUsage goes through at most once per
 * 30 seconds of elapsed realtime.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import monitor.CoroutineTask;
import monitor.TextMapper;

public final class UsageTracker {
    /**
     * Kotlin Regex.matches needs the whole id to match: 1 to 96 letters, digits, underscores or
     * hyphens. So geo_01 passes and geo 01 fails.
     */
    public static final kotlin.text.Regex ID_PATTERN = new kotlin.text.Regex("[A-Za-z0-9_-]{1,96}");

    public final Context context;
    /**
     * ownerSource, configSource, sessionSource and statusSource are lazy, each made from a
     * ServiceProvider with its own index, so none is built until first use.
     */
    public final kotlin.Lazy ownerSource;
    public final kotlin.Lazy configSource;
    public final EventStore store;
    public final kotlinx.coroutines.CoroutineScope scope;
    public final kotlin.Lazy sessionSource;
    public final kotlin.Lazy statusSource;
    public final kotlinx.coroutines.channels.Channel executor;
    public final kotlinx.coroutines.sync.Mutex cache;
    public long lastSyncMillis;

    public UsageTracker(Context context) {
        this.context = context;
        ServiceProvider ownerProvider = new ServiceProvider(this, 0);
        ownerSource = kotlin.LazyKt.lazy(ownerProvider);
        ServiceProvider configProvider = new ServiceProvider(this, 1);
        configSource = kotlin.LazyKt.lazy(configProvider);
        // The event file lives in the no-backup files directory, which Android leaves out of
        // automatic backup.
        store = new EventStore(new File(context.getNoBackupFilesDir(), "lorrevel-analytics.json"));
        kotlinx.coroutines.CompletableJob job = kotlinx.coroutines.SupervisorKt.SupervisorJob(null);
        kotlinx.coroutines.CoroutineDispatcher defaultDispatcher = z1.h0_2.a;
        // scope rests on a SupervisorJob, so one failing child coroutine does not cancel the
        // others.
        scope = z1.y.a(a.a_2.G(job, g2.d_2.c));
        ServiceProvider sessionProvider = new ServiceProvider(this, 2);
        sessionSource = kotlin.LazyKt.lazy(sessionProvider);
        ServiceProvider statusProvider = new ServiceProvider(this, 3);
        statusSource = kotlin.LazyKt.lazy(statusProvider);
        executor = b2.j_2.a(512);
        cache = kotlinx.coroutines.sync.MutexKt.Mutex(false);
        // Starting at -30000 lets the first flushUsage pass the 30-second throttle even right
        // after boot: at elapsed 5000 the gap is 35000.
        lastSyncMillis = -30000L;
        z1.y.l(scope, null, null, new CoroutineTask(this, null, 7), 3);
    }

    public final String currentOwner() {
        kotlin.Lazy ownerSource = this.ownerSource;
        String owner = ((ParentAccountManager) ownerSource.getValue()).getOwner();
        // An owner counts only if a session is stored and that owner is signed in; otherwise the
        // empty string is returned.
        if (!((ParentAccountManager) ownerSource.getValue()).hasStoredSession()
                || !((ParentAccountManager) ownerSource.getValue()).isOwnerSignedIn(owner)) {
            owner = null;
        }
        if (owner == null) {
            return "";
        }
        return owner;
    }

    public final void setSessionEnabled(String owner, boolean enabled) {
        try {
            // Rejects an empty owner, or one other than the current owner, with
            // IllegalArgumentException before the store is touched.
            if (owner.length() <= 0 || !owner.equals(currentOwner())) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            EventStore eventStore = this.store;
            long currentTimeMillis = System.currentTimeMillis();
            synchronized (eventStore) {
                // While holding the store's lock, the state is rebuilt only when the enabled flag
                // actually changes. Passing the same value again leaves the file as it is.
                if (eventStore.isActiveFor(owner) != enabled) {
                    boolean isOwner = Intrinsics.areEqual(eventStore.loadCache().optString("owner"), owner);
                    JSONObject seen;
                    JSONObject storedSeen = eventStore.loadCache().optJSONObject("seen");
                    if (storedSeen != null) {
                        if (!isOwner) {
                            storedSeen = null;
                        }
                        // Seen ids carry over only when the cached owner is this owner, as a copy
                        // made through toString; any other case starts empty.
                        seen = storedSeen != null ? new JSONObject(storedSeen.toString()) : null;
                        if (seen == null) {
                            seen = new JSONObject();
                        }
                    } else {
                        seen = new JSONObject();
                    }
                    // Ids of the cached pending events are removed from seen, since the new state
                    // starts with an empty events object.
                    if (isOwner) {
                        JSONObject events = eventStore.loadCache().optJSONObject("events");
                        if (events != null) {
                            Iterator<String> keys = events.keys();
                            if (keys != null) {
                                Iterator<String> it = SequencesKt.asSequence(keys).iterator();
                                while (it.hasNext()) {
                                    seen.remove(it.next());
                                }
                            }
                        }
                    }
                    // Rounds the time down to the start of its hour in epoch milliseconds: 7250000
                    // becomes 7200000.
                    String hourKey = String.valueOf(Math.floorDiv(currentTimeMillis, 3600000L) * 3600000L);
                    JSONObject usage = new JSONObject();
                    if (isOwner) {
                        JSONObject usageByHour = eventStore.loadCache().optJSONObject("usage");
                        JSONObject hourUsage = usageByHour != null ? usageByHour.optJSONObject(hourKey) : null;
                        long sentMillis = hourUsage != null ? hourUsage.optLong("sentMillis") : 0L;
                        // Only the current hour carries over, and only if part of it was sent. The
                        // copy takes millis equal to sentMillis plus sent true, so millis 900000
                        // with sentMillis 600000 becomes millis 600000.
                        if (hourUsage != null && sentMillis > 0) {
                            usage.put(hourKey, new JSONObject(hourUsage.toString()).put("millis", sentMillis).put("sent", true));
                        }
                    }
                    // Each rewrite gets a new random generation, and through is set to the current
                    // time.
                    JSONObject state = new JSONObject().put("owner", owner).put("enabled", enabled)
                            .put("generation", UUID.randomUUID().toString()).put("through", currentTimeMillis)
                            .put("seen", seen).put("events", new JSONObject()).put("usage", usage);
                    Intrinsics.checkNotNullExpressionValue(state, "put(...)");
                    eventStore.writeAtomic(state);
                }
            }
            flushUsage();
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final void recordUsage(String eventType, LocalDate date, QuizQuestion question) {
        try {
            QuestionContent content = question.content;
            if (content == null) {
                return;
            }
            String catalogId = content.catalogId;
            // Questions without content, with a catalog id outside ID_PATTERN, or with a non-empty
            // originMistakeId record nothing.
            if (!ID_PATTERN.matches(catalogId) || question.originMistakeId.length() > 0) {
                return;
            }
            String questionId = question.id;
            String source = date + "|" + questionId + "|" + catalogId;
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] bytes = source.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] digest = sha256.digest(bytes);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            String digestHex = d1.j_2.h0(digest, new TextMapper(28));
            String eventId;
            // A use event gets an id derived only from date, question id and catalog id, so the
            // same question on the same day always maps to one id. Other types get a new random
            // UUID each time.
            if (eventType.equals("use")) {
                eventId = "use-" + digestHex;
            } else {
                eventId = UUID.randomUUID().toString();
                Intrinsics.checkNotNullExpressionValue(eventId, "toString(...)");
            }
            sendSnapshot(new AnalyticsEventAction(this, eventType, eventId, catalogId, digestHex, content));
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final void sendSnapshot(kotlin.jvm.functions.Function2 block) {
        String owner = currentOwner();
        // Without a generation for the current owner, nothing is queued.
        String generation = this.store.getGeneration(owner);
        if (generation == null) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The action captures owner, generation and time at the moment of the call.
        TokenUpdateAction action = new TokenUpdateAction(owner, this, generation, block, currentTimeMillis);
        executor.offer(action);
        // What is queued goes up with the throttled upload.
        flushUsage();
    }

    public final boolean markConfigured(String owner, long at) throws JSONException {
        EventStore eventStore = this.store;
        // An owner already marked configured gets true at once, without rechecking PIN, quick mode
        // or permissions.
        if (eventStore.hasSeen(owner, "configured")) {
            return true;
        }
        kotlin.Lazy configSource = this.configSource;
        if (!((LorreVel) configSource.getValue()).hasPin() || ((LorreVel) configSource.getValue()).getQuickMode() == null) {
            return false;
        }
        Context context = this.context;
        // All required permission items must be done; otherwise the method returns false and
        // records no event.
        if (!GateHelpers.buildPermissionItems(context, GateHelpers.getGrantedFeatures(context)).requiredDone) {
            return false;
        }
        JSONObject event = new JSONObject().put("id", "configured").put("kind", "configured").put("at", at);
        Intrinsics.checkNotNullExpressionValue(event, "put(...)");
        eventStore.addEventIfNew(owner, event);
        return true;
    }

    public final synchronized void flushUsage() {
        String owner = currentOwner();
        String generation = this.store.getGeneration(owner);
        if (generation == null) {
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Skips when under 30000 ms of elapsed realtime have passed. Example: last 100000 and now
        // 120000 skip, while now 130000 runs. Elapsed realtime is not moved by wall-clock changes.
        if (elapsedRealtime - lastSyncMillis < 30000) {
            return;
        }
        // The mark moves before anything is queued, so the next call within 30 seconds is skipped
        // even if this call's work fails.
        lastSyncMillis = elapsedRealtime;
        // Queues an ActionTask for this owner and generation, then launches a SuspendTask with the
        // same pair on scope.
        executor.offer(new ActionTask(owner, this, generation, 5));
        z1.y.l(scope, null, null, new SuspendTask(this, owner, generation, null), 3);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
