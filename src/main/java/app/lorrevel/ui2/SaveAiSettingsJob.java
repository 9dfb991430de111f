/*
 * Coroutine body that saves AI settings from the settings screen. When testConnection is set, it
 * first calls callback.verify on config; it then calls z1.y.d with the coroutine context. Holding
 * the session object's lock, it checks parent authorization and, when asked, that the stored
 * config is unchanged, before AppUtils.saveAiSettings stores newConfig and the two flags. Success
 * returns Unit inside c1.e_2, and errors raised after a.a_2.V also come back inside c1.e_2 instead
 * of being thrown.
 */
package app.lorrevel.ui2;

import app.valranix.AppUtils;
import app.velbetra.android.lorrevel.AiSettingsActivity;

public final class SaveAiSettingsJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;
    public final boolean testConnection;
    public final AiSettingsActivity activity;
    public final AiSettingsCallback callback;
    public final AiProviderConfig config;
    public final boolean requireUnchanged;
    public final AiProviderConfig newConfig;
    public final AiSettingsStore repository;
    public final Boolean firstSetting;
    public final Boolean secondSetting;

    public SaveAiSettingsJob(boolean z, AiSettingsActivity aiSettingsActivity, AiSettingsCallback callback, AiProviderConfig aiProviderConfig, boolean z2, AiProviderConfig aiProviderConfig2, AiSettingsStore tutorRepository, Boolean bool, Boolean bool2, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.testConnection = z;
        this.activity = aiSettingsActivity;
        this.callback = callback;
        this.config = aiProviderConfig;
        this.requireUnchanged = z2;
        this.newConfig = aiProviderConfig2;
        this.repository = tutorRepository;
        this.firstSetting = bool;
        this.secondSetting = bool2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) obj;
        return ((SaveAiSettingsJob) create(coroutineScope, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        Boolean bool = this.firstSetting;
        Boolean bool2 = this.secondSetting;
        SaveAiSettingsJob saveAiSettingsJob = new SaveAiSettingsJob(this.testConnection, this.activity, this.callback, this.config, this.requireUnchanged, this.newConfig, this.repository, bool, bool2, continuation);
        // invokeSuspend reads scope, so the job must be started through create, as invoke does; an
        // instance built only with the constructor has no scope.
        saveAiSettingsJob.scope = obj;
        return saveAiSettingsJob;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) this.scope;
        a.a_2.V(obj);
        boolean z = this.testConnection;
        AiSettingsActivity aiSettingsActivity = this.activity;
        AiSettingsCallback aiSettingsCallback = this.callback;
        AiProviderConfig aiProviderConfig = this.config;
        boolean z2 = this.requireUnchanged;
        AiProviderConfig aiProviderConfig2 = this.newConfig;
        AiSettingsStore tutorRepository = this.repository;
        Boolean bool = this.firstSetting;
        Boolean bool2 = this.secondSetting;
        try {
            if (z) {
                Object testResult;
                try {
                    // Any failure of verify is replaced by one IllegalStateException with a fixed
                    // message asking the parent to check the child's network, provider, model
                    // name, key and balance; the original error is dropped.
                    aiSettingsCallback.verify(aiProviderConfig);
                    testResult = kotlin.Unit.INSTANCE;
                } catch (Throwable th) {
                    testResult = a.a_2.k(th);
                }
                if (testResult instanceof kotlin.Result.Failure) {
                    throw new IllegalStateException("连不上 AI。请确认孩子手机能上网，再检查所选服务商、模型名称、密钥和余额。");
                }
            }
            z1.y.d(coroutineScope.getCoroutineContext());
            // Holding the session lock keeps the authorization check, the unchanged-config check
            // and the save together against other code locking the same session.
            synchronized (aiSettingsActivity.getSession()) {
                // A session whose auth revision ParentAuthGate no longer accepts stops the save
                // with an expiry message.
                if (!ParentAuthGate.isAuthorized(aiSettingsActivity.getSession().getAuthRevision())) {
                    throw new IllegalStateException("家长验证已过期，请重新打开设置");
                }
                // Applies only when requireUnchanged is set and newConfig is null: config must
                // still equal what loadConfig(null) returns. Example: with requireUnchanged true,
                // newConfig null and a differing stored config, the save is refused; with a
                // non-null newConfig the check is skipped.
                if (z2 && aiProviderConfig2 == null && !aiProviderConfig.equals(tutorRepository.loadConfig(null))) {
                    throw new IllegalStateException("模型配置已变更，请重新保存。");
                }
                AppUtils.saveAiSettings(aiSettingsActivity, aiProviderConfig2, bool, bool2);
            }
            return new c1.e_2(kotlin.Unit.INSTANCE);
        } catch (Throwable th) {
            return new c1.e_2(a.a_2.k(th));
        }
    }
}
