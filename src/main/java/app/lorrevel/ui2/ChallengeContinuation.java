/*
 * Coroutine body with two variants, chosen by the constructor used, that share the same generic
 * fields. Variant 0 checks the account flow and mode, builds a JSON request with the phone and
 * captcha answer (plus the agreement version on registration), posts it to the send endpoint and
 * returns the challenge string from the reply. Variant 1 computes a usage snapshot, then, holding
 * the session's lock, checks parent authorization and that the stored settings for a mode still
 * match what the editor loaded before saving the new settings. invoke runs a fresh copy made by
 * create.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizHomeActivity;

import org.json.JSONObject;

public final class ChallengeContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Set to 0 for the account-request variant and 1 for the settings-save variant. create, invoke
     * and invokeSuspend all branch on it.
     */
    public final int variant;
    public final String $mode$inlined;
    /**
     * Holds the ParentAccountManager in variant 0 and the first QuizHomeActivity in variant 1.
     * L$0, L$1, L$2 and $mode$inlined likewise change meaning by variant, as the two constructors
     * show.
     */
    public final Object $this_runCatchingParent;
    public final Object L$0;
    public final Object L$1;
    public final Object L$2;

    public ChallengeContinuation(QuizHomeActivity quizHomeActivity, QuizHomeActivity quizHomeActivity2, String key, GateSettings gateSettings, GateSettings gateSettings2, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.variant = 1;
        this.$this_runCatchingParent = quizHomeActivity;
        this.L$0 = quizHomeActivity2;
        this.$mode$inlined = key;
        this.L$1 = gateSettings;
        this.L$2 = gateSettings2;
    }

    public ChallengeContinuation(ParentAccountManager parentAccountManager, AccountPicture accountPicture, AuthMode ioDispatcher, String phone, String captchaAnswer, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.variant = 0;
        this.$this_runCatchingParent = parentAccountManager;
        this.L$0 = accountPicture;
        this.L$1 = ioDispatcher;
        this.$mode$inlined = phone;
        this.L$2 = captchaAnswer;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Variant 0 returns the result of invokeSuspend, which is the challenge string. Variant 1
        // discards its result and returns Unit.
        int i = this.variant;
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) obj;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) obj2;
        switch (i) {
            case 0:
                return ((ChallengeContinuation) create(scope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                ChallengeContinuation challengeContinuation2 = (ChallengeContinuation) create(scope, continuation);
                kotlin.Unit unit2 = kotlin.Unit.INSTANCE;
                challengeContinuation2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        // Copies the captured values into a new instance bound to the given continuation. It uses
        // the constructor that matches this variant, so each field lands in the same slot.
        switch (this.variant) {
            case 0:
                ParentAccountManager parentAccountManager = (ParentAccountManager) this.$this_runCatchingParent;
                AccountPicture accountPicture = (AccountPicture) this.L$0;
                AuthMode ioDispatcher = (AuthMode) this.L$1;
                String str = (String) this.L$2;
                return new ChallengeContinuation(parentAccountManager, accountPicture, ioDispatcher, this.$mode$inlined, str, continuation);
            default:
                QuizHomeActivity quizHomeActivity = (QuizHomeActivity) this.$this_runCatchingParent;
                QuizHomeActivity quizHomeActivity2 = (QuizHomeActivity) this.L$0;
                GateSettings gateSettings = (GateSettings) this.L$1;
                GateSettings gateSettings2 = (GateSettings) this.L$2;
                return new ChallengeContinuation(quizHomeActivity, quizHomeActivity2, this.$mode$inlined, gateSettings, gateSettings2, continuation);
        }
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        try {
            switch (this.variant) {
                case 0: {
                    a.a_2.V(result);
                    ParentAccountManager manager = (ParentAccountManager) this.$this_runCatchingParent;
                    AccountPicture picture = (AccountPicture) this.L$0;
                    AccountFlow flow = picture.flow;
                    AuthMode mode = (AuthMode) this.L$1;
                    String phone = this.$mode$inlined;
                    String captchaId = picture.id;
                    String captchaAnswer = (String) this.L$2;
                    // The request is refused unless the flow's nativeFlag is set and the mode is
                    // not LOGIN.
                    if (!flow.nativeFlag || mode == AuthMode.LOGIN) {
                        throw new IllegalStateException("Check failed.");
                    }
                    JSONObject object = new JSONObject().put("flow", flow.id).put("mode", mode.value).put("phone", phone)
                            .put("captchaId", captchaId).put("captchaAnswer", captchaAnswer);
                    if (mode == AuthMode.REGISTER) {
                        // Only REGISTER requests carry the agreement version. Computing it reads
                        // and hashes the agreement assets, and its checked exceptions leave
                        // through the catch below.
                        object.put("agreementVersion", AgreementVersion.computeAgreementVersion(manager.appContext));
                    }
                    // The reply must contain a "challenge" string; if the key is missing,
                    // getString throws JSONException.
                    return ParentAccountManager.postToApi(12, "send", null, object, manager).getString("challenge");
                }
                default: {
                    a.a_2.V(result);
                    // Usage is computed before taking the lock, so the lock covers only the checks
                    // and the save.
                    UsageSnapshot usageSnapshot = new QuotaCalculator((QuizHomeActivity) this.$this_runCatchingParent,
                            ((QuizHomeActivity) this.L$0).getSession()).computeUsage();
                    LorreVel repository = ((QuizHomeActivity) this.L$0).getSession();
                    GateActivityBase activity = (QuizHomeActivity) this.L$0;
                    String key = this.$mode$inlined;
                    GateSettings expected = (GateSettings) this.L$1;
                    GateSettings updated = (GateSettings) this.L$2;
                    // Checking and saving under one lock means two saves that lock the same
                    // session object cannot both pass the equality check against the same expected
                    // settings.
                    synchronized (repository) {
                        // The save is refused once the parent verification is no longer current.
                        if (!ParentAuthGate.isAuthorized(activity.getSession().getAuthRevision())) {
                            throw new IllegalArgumentException("\u5bb6\u957f\u9a8c\u8bc1\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u8bbe\u7f6e");
                        }
                        // If the stored settings for the key differ from those the editor started
                        // from, the save is rejected instead of overwriting the newer rules.
                        if (!activity.getSession().settingsForMode(key).equals(expected)) {
                            throw new IllegalArgumentException("\u89c4\u5219\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u540e\u518d\u4fdd\u5b58");
                        }
                        // The usage snapshot computed above is saved together with the new
                        // settings.
                        activity.getSession().updateManualMode(key, updated, usageSnapshot);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves with its own type and is not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throw compiles without a throws clause. The method never
        // returns normally, which lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
