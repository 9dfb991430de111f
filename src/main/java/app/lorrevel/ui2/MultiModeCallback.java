/*
 * A single Function1 whose invoke picks one of ten branches by mode, casting the three stored
 * objects and the call argument to the types that branch expects. Mode 2 returns the result of a
 * network post and mode 7 returns a Boolean; every other branch returns Unit. The general
 * constructor takes (first, second, third, mode), so callers must pass objects in the order each
 * branch casts them, or invoke fails with a ClassCastException. Every exception, checked or not,
 * leaves through sneakyThrow unchanged.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.velbetra.android.lorrevel.QuizActivity;

import monitor.TextMapper;
import app.valranix.AppUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MultiModeCallback implements Function1 {
    /**
     * Values 0 through 8 have their own cases; any other value runs the default branch, which
     * writes the private-bank sync entry.
     */
    public final int mode;
    /**
     * What the three slots hold depends entirely on mode, and the dedicated constructors fill them
     * in a different order than the general one.
     */
    public final Object second;
    public final Object third;
    public final Object first;

    public MultiModeCallback(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    /**
     * For mode 2 the owner uid goes to second, the account manager to third and the request
     * payload to first, matching the casts in case 2.
     */
    public MultiModeCallback(String str, ParentAccountManager parentAccountManager, JSONObject jSONObject) {
        this.mode = 2;
        this.second = str;
        this.third = parentAccountManager;
        this.first = jSONObject;
    }

    /**
     * Mode 7. The lorreVel argument is not stored.
     */
    public MultiModeCallback(LinkedHashSet linkedHashSet, JSONObject jSONObject, LorreVel lorreVel, JSONObject jSONObject2) {
        this.mode = 7;
        this.second = linkedHashSet;
        this.first = jSONObject;
        this.third = jSONObject2;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            String str;
            // Only mode 7 reads z, and it stays false unless every eligibility check passes.
            boolean z = false;
            int i = this.mode;
            switch (i) {
                case 0:
                    // In mode 0, first is the event, second is its key and third is the store,
                    // while the argument is the next state holding the seen and events objects.
                    JSONObject jSONObject = (JSONObject) this.first;
                    String str2 = (String) this.second;
                    EventStore eventStore = (EventStore) this.third;
                    JSONObject jSONObject2 = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(jSONObject2, "next");
                    JSONObject jSONObject3 = jSONObject2.getJSONObject("seen");
                    JSONObject jSONObject4 = jSONObject2.getJSONObject("events");
                    // getLong and getString throw JSONException when at or kind is missing, and
                    // sneakyThrow passes that exception on unchanged.
                    long j = jSONObject.getLong("at");
                    String string = jSONObject.getString("kind");
                    if (string != null) {
                        // Only triggered, use and configured update the seen timestamp; each hash
                        // case also checks equals, so a colliding string falls through and any
                        // other kind leaves seen untouched. For example, kind use with at 5000
                        // under key k sets seen.k to 5000.
                        switch (string.hashCode()) {
                            case -648752041:
                                if (string.equals("triggered")) {
                                    jSONObject3.put(str2, j);
                                    break;
                                }
                                break;
                            case 116103:
                                if (string.equals("use")) {
                                    jSONObject3.put(str2, j);
                                    break;
                                }
                                break;
                            case 832502334:
                                if (string.equals("configured")) {
                                    jSONObject3.put(str2, j);
                                    break;
                                }
                                break;
                        }
                    }
                    Intrinsics.checkNotNull(jSONObject3);
                    // getClass() makes a null store fail here with a NullPointerException even
                    // though only static methods follow.
                    eventStore.getClass();
                    EventStore.removeExcess(jSONObject3, 6000, new TextMapper(18));
                    // put replaces any earlier event under the same key, and it runs before the
                    // events object is passed to removeExcess, so the new entry is included in
                    // that pass.
                    jSONObject4.put(str2, jSONObject);
                    EventStore.removeExcess(jSONObject4, 4000, new TextMapper(19));
                    return kotlin.Unit.INSTANCE;
                case 1:
                    ProgressBar progressBar = (ProgressBar) this.first;
                    AlertDialog alertDialog = (AlertDialog) this.second;
                    TextView textView = (TextView) this.third;
                    // In mode 1 the argument is an Integer progress value for the install dialog.
                    final int intValue = ((Integer) obj).intValue();
                    // View.post queues the update on the UI thread, so the progress bar, dialog
                    // and label are only touched there, whatever thread reports the progress.
                    progressBar.post(new InstallProgressUpdater(alertDialog, progressBar, intValue, textView));
                    return kotlin.Unit.INSTANCE;
                case 2:
                    String str3 = (String) this.second;
                    ParentAccountManager parentAccountManager = (ParentAccountManager) this.third;
                    JSONObject jSONObject5 = (JSONObject) this.first;
                    AccountSession accountSession = (AccountSession) obj;
                    Intrinsics.checkNotNullParameter(accountSession, "current");
                    // The request goes ahead only when the stored uid is both the manager's owner
                    // and the uid of the current session; otherwise IllegalStateException is
                    // thrown.
                    if (str3.equals(parentAccountManager.getOwner()) && accountSession.identity.uid.equals(str3)) {
                        // A payload without inboxOp is sent as feedback; an op outside the four
                        // listed names, such as delete, raises IllegalArgumentException before any
                        // request is made.
                        if (jSONObject5.has("inboxOp")) {
                            str = jSONObject5.getString("inboxOp");
                        } else {
                            str = "feedback";
                        }
                        if (d1.j_2.j0(new String[]{"feedback", "syncReplies", "getReply", "readReply"}).contains(str)) {
                            Intrinsics.checkNotNull(str);
                            // Unlike the other branches this returns postJson's result,
                            // authenticated with the session token and sent to the feedback path
                            // with the whole payload as its body.
                            return parentAccountManager.postJson(str, accountSession.token, BackendAddress.url("/api/feedback"), jSONObject5);
                        }
                        throw new IllegalArgumentException("回复请求无效");
                    }
                    throw new IllegalStateException("请在孩子设备登录绑定的家长账号");
                case 3:
                    AdminServer adminServer = (AdminServer) this.first;
                    AiSettingsCallback aiSettingsCallback = (AiSettingsCallback) this.second;
                    AiSettingsStore tutorRepository = (AiSettingsStore) this.third;
                    JSONObject jSONObject6 = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(jSONObject6, "data");
                    // All reads and writes below run while holding the monitor of
                    // adminServer.profile(), so concurrent setting updates through this path are
                    // serialized.
                    synchronized (adminServer.profile()) {
                        List toggleKeys = d1.j_2.Z(new String[]{"guidanceOnly", "guidanceEnabled", "studyEnabled"});
                        // Turning any feature on requires a verified provider configuration.
                        if (!toggleKeys.isEmpty()) {
                            Iterator it = toggleKeys.iterator();
                            while (it.hasNext()) {
                                // opt returns null for an absent key, so only a key explicitly set
                                // to true triggers verification; the check runs once at the first
                                // such key and then the loop stops.
                                if (Intrinsics.areEqual(jSONObject6.opt((String) it.next()), Boolean.TRUE)) {
                                    if (!aiSettingsCallback.isVerified(AdminServer.parseProvider(tutorRepository, jSONObject6))) {
                                        throw new IllegalStateException("模型配置已变更，请重新测试连接。");
                                    }
                                    break;
                                }
                            }
                        }
                        // With guidanceOnly present, only that value is saved, under the
                        // guidanceEnabled key, and any provider, guidanceEnabled or studyEnabled
                        // in the payload is ignored; commit writes synchronously and returns false
                        // on failure, which becomes an exception.
                        if (jSONObject6.has("guidanceOnly")) {
                            SharedPreferences sharedPreferences = adminServer.getContext().getApplicationContext().getSharedPreferences("lorrevel-ai", 0);
                            Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                            if (!sharedPreferences.edit().putBoolean("guidanceEnabled", jSONObject6.getBoolean("guidanceOnly")).commit()) {
                                throw new IllegalStateException("设置保存失败，请重试");
                            }
                        } else {
                            // Otherwise the provider is parsed only if the payload names one, and
                            // each toggle is passed only when it is a JSON boolean, with null
                            // meaning not supplied. For example, provider plus studyEnabled true
                            // calls saveAiSettings with the parsed provider, null and true.
                            AiProviderConfig parseProvider = jSONObject6.has("provider") ? AdminServer.parseProvider(tutorRepository, jSONObject6) : null;
                            Context context = adminServer.getContext();
                            Object opt = jSONObject6.opt("guidanceEnabled");
                            Boolean bool = opt instanceof Boolean ? (Boolean) opt : null;
                            Object opt2 = jSONObject6.opt("studyEnabled");
                            AppUtils.saveAiSettings(context, parseProvider, bool, opt2 instanceof Boolean ? (Boolean) opt2 : null);
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                case 4:
                    QuizActivity quizActivity = (QuizActivity) this.first;
                    QuizQuestion quizQuestion = (QuizQuestion) this.second;
                    FrameLayout frameLayout = (FrameLayout) this.third;
                    // In mode 4 the argument is a snapshot bitmap; the tutor panel is built from
                    // it, shown inside the frame and kept as the activity's renderJob.
                    Bitmap bitmap = (Bitmap) obj;
                    // The handler is given the activity together with the name and signature
                    // strings of its requestAiPermissions method.
                    BridgeCallHandler bridgeCallHandler = new BridgeCallHandler(2, quizActivity, QuizActivity.class, "requestAiPermissions", "requestAiPermissions([Ljava/lang/String;Lkotlin/jvm/functions/Function0;)V", 0, 0, 4);
                    QuizActivity.Companion companion = QuizActivity.Companion;
                    Intrinsics.checkNotNullParameter(bitmap, "snapshot");
                    AiTutorPanel aiTutorPanel = new AiTutorPanel(quizActivity, quizQuestion, bridgeCallHandler, bitmap);
                    aiTutorPanel.showPanel(frameLayout);
                    quizActivity.renderJob = aiTutorPanel;
                    return kotlin.Unit.INSTANCE;
                case 5:
                    LorreVelOverlay lorreVelOverlay = (LorreVelOverlay) this.first;
                    LinearLayout linearLayout = (LinearLayout) this.second;
                    QuizQuestion quizQuestion2 = (QuizQuestion) this.third;
                    View view = (View) obj;
                    Intrinsics.checkNotNullParameter(view, "opener");
                    // Mode 5 opens the scratchpad from the given opener view, but does nothing
                    // while the overlay is active or its result is showing, or when no overlay
                    // view exists.
                    if (lorreVelOverlay.active || lorreVelOverlay.isResultShowing()) {
                        return kotlin.Unit.INSTANCE;
                    }
                    FrameLayout frameLayout2 = lorreVelOverlay.getOverlayView();
                    if (frameLayout2 != null) {
                        // Any running voice recognition is cancelled before the scratchpad is
                        // shown.
                        VoiceInput voiceInput = lorreVelOverlay.getAnswerInput();
                        if (voiceInput != null) {
                            voiceInput.cancelRecognition();
                        }
                        lorreVelOverlay.getSessionCache().showScratchpad(frameLayout2, linearLayout, view, quizQuestion2, lorreVelOverlay.settings, null);
                    }
                    return kotlin.Unit.INSTANCE;
                case 6:
                    ScratchpadHost tutorRepository2 = (ScratchpadHost) this.first;
                    BackKeyFrameLayout backKeyFrameLayout = (BackKeyFrameLayout) this.second;
                    LinearLayout linearLayout2 = (LinearLayout) this.third;
                    // ViewBuilderTask creates mode 6 for question bodies; it shows a downsampled
                    // picture in the host's image preview, and the host's state must be an
                    // ImagePreviewOverlay or the cast fails.
                    DownsampledBitmap downsampledBitmap = (DownsampledBitmap) obj;
                    Intrinsics.checkNotNullParameter(downsampledBitmap, "picture");
                    ((ImagePreviewOverlay) tutorRepository2.state).show(backKeyFrameLayout, linearLayout2, downsampledBitmap, null);
                    return kotlin.Unit.INSTANCE;
                case 7:
                    Set set = (LinkedHashSet) this.second;
                    JSONObject jSONObject7 = (JSONObject) this.first;
                    JSONObject jSONObject8 = (JSONObject) this.third;
                    // Mode 7 filters question JSONs and throws if id is missing. It returns true
                    // only when the id is neither in the set nor a key of first, and third shows
                    // neither exhausted bank retries nor a reached reanswer limit. For example, an
                    // id already in the set returns false without consulting those limits.
                    String string2 = ((JSONObject) obj).getString("id");
                    if (!set.contains(string2) && !jSONObject7.has(string2)) {
                        Intrinsics.checkNotNull(string2);
                        if (!LorreVel.isBankRetryExhausted(string2, jSONObject8)) {
                            if (!LorreVel.isReanswerLimitReached(string2, jSONObject8)) {
                                z = true;
                            }
                        }
                    }
                    return Boolean.valueOf(z);
                case 8:
                    AnswerAttempt answerAttempt = (AnswerAttempt) this.first;
                    String str4 = (String) this.second;
                    String str5 = (String) this.third;
                    JSONObject jSONObject9 = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(jSONObject9, "it");
                    // Mode 8 records the attempt's day and question, with second and third, into
                    // the given state, always marked unjudged.
                    Dialogs.recordAnswer(jSONObject9, answerAttempt.day, answerAttempt.question, str4, "unjudged", str5);
                    return kotlin.Unit.INSTANCE;
                default:
                    LocalDate localDate = (LocalDate) this.first;
                    PrivateBankBaseline privateBankBaseline = (PrivateBankBaseline) this.second;
                    PendingBank pendingBank = (PendingBank) this.third;
                    JSONObject jSONObject10 = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(jSONObject10, "next");
                    // The default branch writes one day's entry under privateBankSync.days, keyed
                    // by the ISO date string, and replaces any earlier entry for that date; both
                    // nested objects must already exist or getJSONObject throws.
                    JSONObject jSONObject11 = jSONObject10.getJSONObject("privateBankSync").getJSONObject("days");
                    String localDate2 = localDate.toString();
                    JSONObject json = privateBankBaseline.toJson();
                    // The entry is the baseline's JSON plus a pending object that holds the
                    // revision and one object with local and cloud per pending row key.
                    JSONObject put = new JSONObject().put("revision", pendingBank.revision);
                    LinkedHashMap linkedHashMap = pendingBank.rows;
                    Map linkedHashMap2 = new LinkedHashMap(d1.y.b0(linkedHashMap.size()));
                    for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                        Object key = entry.getKey();
                        PrivateBankPendingRow privateBankPendingRow = (PrivateBankPendingRow) entry.getValue();
                        privateBankPendingRow.getClass();
                        JSONObject jSONObject12 = new JSONObject();
                        BankMark bankMark = privateBankPendingRow.local;
                        // org.json's put with a null value removes the key, so a row without a
                        // local or cloud mark simply lacks that field.
                        JSONObject put2 = jSONObject12.put("local", bankMark != null ? bankMark.toJsonArray() : null);
                        BankMark bankMark2 = privateBankPendingRow.cloud;
                        linkedHashMap2.put(key, put2.put("cloud", bankMark2 != null ? bankMark2.toJsonArray() : null));
                    }
                    jSONObject11.put(localDate2, json.put("pending", put.put("rows", new JSONObject(linkedHashMap2))));
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable throwable) {
            // Catching Throwable covers every branch, and the original exception, checked or not,
            // is rethrown as is rather than wrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Type erasure makes this cast unchecked, so the throwable leaves with its real type; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
