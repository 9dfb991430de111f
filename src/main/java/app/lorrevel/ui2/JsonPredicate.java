/*
 * Wraps AdminServer.tryApply as a one-argument function over a JSONObject and returns its result
 * boxed as a Boolean. mode picks the final flag: 0 passes false and any other value passes true.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class JsonPredicate implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final AiSettingsCallback parser;
    public final AiSettingsStore target;

    public JsonPredicate(AdminServer adminServer, AiSettingsCallback aiSettingsCallback, AiSettingsStore tutorRepository, int i) {
        this.mode = i;
        this.parser = aiSettingsCallback;
        this.target = tutorRepository;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.mode;
        // The argument must be a JSONObject. Each branch runs a null check, so a null throws
        // NullPointerException before tryApply is reached.
        JSONObject jSONObject = (JSONObject) obj;
        boolean applied;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(jSONObject, "it");
                AiSettingsCallback aiSettingsCallback = this.parser;
                AiSettingsStore tutorRepository = this.target;
                applied = AdminServer.tryApply(aiSettingsCallback, tutorRepository, jSONObject, false);
                break;
            default:
                Intrinsics.checkNotNullParameter(jSONObject, "it");
                AiSettingsCallback aiSettingsCallback2 = this.parser;
                AiSettingsStore tutorRepository2 = this.target;
                applied = AdminServer.tryApply(aiSettingsCallback2, tutorRepository2, jSONObject, true);
                break;
        }
        return Boolean.valueOf(applied);
    }
}
