/*
 * Routes two-argument bridge calls to one of several receivers, chosen by the kind passed at
 * construction. Kind 0 runs a two-step account management exchange on an AccountSession2. Kinds 1
 * and 2 check or save a day's question bank on a LanServer. Every other kind asks a QuizActivity
 * to ensure permissions. The receiver comes from the function-reference base class and is cast to
 * the type each kind expects, so a kind paired with the wrong receiver fails with a
 * ClassCastException.
 */
package app.lorrevel.ui2;

import android.os.SystemClock;

import app.velbetra.android.lorrevel.QuizActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class BridgeCallHandler extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    /**
     * Selects the branch in invoke: 0, 1 and 2 have their own paths, while 3, 4 and any other
     * value all call QuizActivity.ensurePermissions the same way.
     */
    public final int kind;

    public BridgeCallHandler(int arity, Object receiver, Class ownerClass, String name, String signature, int flags, int extraFlags, int kind) {
        super(arity, receiver, ownerClass, name, signature, flags);
        this.kind = kind;
    }

    /**
     * Applies a bank edit for the given date and returns a summary of the resulting day. The whole
     * operation holds the store's monitor, so the revision check, the update and the payload read
     * happen under one lock. Java monitors are reentrant, so the inner lock on an object already
     * held does not block.
     */
    private final Object buildSaveResult(Object first, Object second) throws JSONException {
        JSONObject body = (JSONObject) first;
        LocalDate date = (LocalDate) second;
        Intrinsics.checkNotNullParameter(body, "p0");
        Intrinsics.checkNotNullParameter(date, "p1");
        LanServer lanServer = (LanServer) this.receiver;
        LorreVel lorreVel = lanServer.store;
        synchronized (lorreVel) {
            // When childId is set, a body without a revision is rejected, so edits in that case
            // must name the revision they were based on.
            if (lanServer.childId != null) {
                if (!body.has("revision")) {
                    throw new IllegalArgumentException("请重新打开题库再保存");
                }
            }
            // A revision that requireCurrentBank rejects stops the save before anything is
            // applied, and the interval key is stripped from the body before it reaches
            // applyBankUpdate.
            if (body.has("revision")) {
                lanServer.requireCurrentBank(body.getLong("revision"), date);
                body.remove("interval");
            }
            LorreVel store = lanServer.store;
            synchronized (store) {
                LorreVel.applyBankUpdate(store, body, date, null, null, 12);
            }
            // The change listener runs while the store lock is still held, and only if one is
            // registered.
            kotlin.jvm.functions.Function0 listener = ServiceRegistry.getChangeListener();
            if (listener != null) {
                listener.invoke();
            }
            JSONObject dayPayload = lanServer.store.buildDayPayload(date);
            // count is the number of questions in the fresh day payload, and revision is read back
            // from that payload after the update rather than taken from the request.
            JSONObject saved = new JSONObject().put("saved", true).put("count", dayPayload.getJSONArray("questions").length()).put("revision", dayPayload.getLong("revision")).put("correctIds", dayPayload.getJSONArray("correctIds")).put("wrongIds", dayPayload.getJSONArray("wrongIds")).put("bankCompleted", dayPayload.getBoolean("bankCompleted")).put("corrections", dayPayload.getJSONObject("corrections")).put("reanswers", dayPayload.getJSONObject("reanswers"));
            JSONArray jsonArray = dayPayload.getJSONArray("questions");
            Intrinsics.checkNotNullExpressionValue(jsonArray, "getJSONArray(...)");
            ArrayList questions = Dialogs.toJsonObjectList(jsonArray);
            // order lists the question ids in payload order; for questions with ids "a" then "b"
            // the result carries count 2 and order ["a","b"].
            ArrayList ids = new ArrayList(d1.l_2.Z(questions));
            Iterator it = questions.iterator();
            while (it.hasNext()) {
                ids.add(((JSONObject) it.next()).getString("id"));
            }
            JSONObject withOrder = saved.put("order", new JSONArray(ids));
            JSONObject calendarStatus = dayPayload.getJSONObject("calendarStatus");
            JSONObject result = withOrder.put("calendarStatus", calendarStatus);
            return result;
        }
    }

    /**
     * The whole dispatch sits in one try so that JSONException and other checked throwables from
     * any branch reach the caller as they are, without wrapping.
     */
    @Override
    public final Object invoke(Object first, Object second) {
        try {
            switch (this.kind) {
                case 0: {
                    JSONObject request = (JSONObject) first;
                    // Both steps compare this value with the flow's pinRevision, so a flow started
                    // or stored under a different value is refused.
                    long pinRevision = ((Number) second).longValue();
                    Intrinsics.checkNotNullParameter(request, "p0");
                    AccountSession2 session = (AccountSession2) this.receiver;
                    String purpose = request.getString("purpose");
                    ManagementAction action;
                    if (Intrinsics.areEqual(purpose, "enable")) {
                        action = ManagementAction.ENABLE;
                    } else {
                        if (!Intrinsics.areEqual(purpose, "recover")) {
                            throw new IllegalStateException("账号操作无效");
                        }
                        action = ManagementAction.RECOVER_MANAGEMENT;
                    }
                    // elapsedRealtime is monotonic since boot, so the expiry and rate-limit
                    // arithmetic is unaffected by wall-clock changes.
                    long now = SystemClock.elapsedRealtime();
                    JSONObject result;
                    if (Intrinsics.areEqual(request.getString("step"), "start")) {
                        // Expired entries are pruned first so stale flows don't count against the
                        // cap of eight pending flows.
                        synchronized (session.entries) {
                            Iterable entrySet = session.entries.entrySet();
                            Intrinsics.checkNotNullParameter(entrySet, "<this>");
                            Iterator it = entrySet.iterator();
                            while (true) {
                                boolean hasNext = it.hasNext();
                                if (!hasNext) {
                                    break;
                                }
                                Map.Entry entry = (Map.Entry) it.next();
                                Intrinsics.checkNotNullParameter(entry, "it");
                                boolean expired = ((PendingOperation) entry.getValue()).expiresAt <= now;
                                if (expired) {
                                    it.remove();
                                }
                            }
                            // Recovery starts are limited to one per 10 seconds, and
                            // lastSyncMillis is updated before the cap check below, so a start
                            // rejected for too many pending flows still uses up the window.
                            // Example: a start at 20000 ms followed by one at 25000 ms fails,
                            // since 5000 < 10000.
                            if (action == ManagementAction.RECOVER_MANAGEMENT) {
                                if (now - session.lastSyncMillis < 10000) {
                                    throw new IllegalStateException("请稍等再试");
                                }
                                session.lastSyncMillis = now;
                            }
                            if (session.entries.size() >= 8) {
                                throw new IllegalStateException("有未完成的操作，请返回后稍等再试");
                            }
                        }
                        // When enabling, a non-null launch check message aborts the start and
                        // becomes the error text.
                        if (action == ManagementAction.ENABLE) {
                            String blockReason = session.control.getDeviceController().getLaunchCheckMessage();
                            if (blockReason != null) {
                                throw new IllegalStateException(blockReason.toString());
                            }
                        }
                        AccountFlow flow = session.account.startFlow(action, false);
                        // A mismatch discards the new flow without storing it.
                        if (flow.pinRevision != pinRevision) {
                            throw new IllegalStateException("管理密码已变更，请重新验证");
                        }
                        synchronized (session.entries) {
                            // Each stored flow expires 600000 ms (ten minutes) after its start.
                            // Started at now = 1000, it has expiresAt 601000, and a claim at
                            // 601000 already fails because claiming needs expiresAt > now.
                            session.entries.put(flow.id, new PendingOperation(flow, now + 600000));
                        }
                        result = new JSONObject().put("flow", flow.id).put("url", flow.url);
                        Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    } else {
                        if (!Intrinsics.areEqual(request.getString("step"), "claim")) {
                            throw new IllegalArgumentException("账号操作无效");
                        }
                        String flowId = request.getString("flow");
                        PendingOperation pendingOperation;
                        // A claim takes the entry out of the map while claimFlow runs, so a second
                        // concurrent claim for the same flow id finds nothing and fails as
                        // expired. An entry whose action or pinRevision differs from this request
                        // is left in place.
                        synchronized (session.entries) {
                            pendingOperation = (PendingOperation) session.entries.get(flowId);
                            if (pendingOperation != null && pendingOperation.expiresAt > now && pendingOperation.flow.action == action && pendingOperation.flow.pinRevision == pinRevision) {
                                session.entries.remove(flowId);
                            } else {
                                pendingOperation = null;
                            }
                            if (pendingOperation == null) {
                                throw new IllegalStateException("请求已过期，请重新发起");
                            }
                        }
                        AccountIdentity accountIdentity;
                        // If claimFlow throws, the entry is put back so the same flow can be
                        // claimed again before it expires.
                        try {
                            accountIdentity = session.account.claimFlow(pendingOperation.flow, null);
                        } catch (Exception e) {
                            synchronized (session.entries) {
                                session.entries.put(flowId, pendingOperation);
                            }
                            throw e;
                        }
                        // A null identity means the flow has no result yet; the entry is restored
                        // and the caller gets waiting: true so it can claim again later.
                        if (accountIdentity == null) {
                            synchronized (session.entries) {
                                session.entries.put(flowId, pendingOperation);
                            }
                            result = new JSONObject().put("waiting", true);
                            Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                        } else if (action == ManagementAction.ENABLE) {
                            session.account.adoptOwnerIfCurrent(accountIdentity, pinRevision);
                            result = session.control.startControl(true, accountIdentity);
                        } else {
                            result = new JSONObject().put("recovered", true);
                            Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                        }
                    }
                    return result;
                }
                case 1:
                    ((LanServer) this.receiver).requireCurrentBank(((Number) first).longValue(), (LocalDate) second);
                    return kotlin.Unit.INSTANCE;
                case 2:
                    return buildSaveResult(first, second);
                case 3:
                    Intrinsics.checkNotNullParameter((String[]) first, "p0");
                    QuizActivity.ensurePermissions((QuizActivity) this.receiver, (String[]) first, (kotlin.jvm.functions.Function0) second);
                    return kotlin.Unit.INSTANCE;
                case 4:
                    Intrinsics.checkNotNullParameter((String[]) first, "p0");
                    QuizActivity.ensurePermissions((QuizActivity) this.receiver, (String[]) first, (kotlin.jvm.functions.Function0) second);
                    return kotlin.Unit.INSTANCE;
                default:
                    Intrinsics.checkNotNullParameter((String[]) first, "p0");
                    QuizActivity.ensurePermissions((QuizActivity) this.receiver, (String[]) first, (kotlin.jvm.functions.Function0) second);
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this outer throw never completes; it only gives the
            // compiler a statement that ends the catch block.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them on the interface method.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
