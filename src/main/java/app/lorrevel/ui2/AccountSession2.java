package app.lorrevel.ui2;

import java.util.LinkedHashMap;
import kotlin.jvm.internal.Intrinsics;

public final class AccountSession2 {
    public final ParentAccountManager account;
    public final ControlManager control;
    public final LinkedHashMap entries;
    public long lastSyncMillis = -10000;

    /**
     * Both managers are required; a null for either one fails here, before any field is set.
     */
    public AccountSession2(ParentAccountManager parentAccountManager, ControlManager controlManager) {
        Intrinsics.checkNotNullParameter(parentAccountManager, "account");
        Intrinsics.checkNotNullParameter(controlManager, "control");
        this.account = parentAccountManager;
        this.control = controlManager;
        this.entries = new LinkedHashMap();
    }

    /**
     * One step of an account flow started from the editor page ("purpose" enable or recover,
     * "step" start or claim), under the PIN revision the request was checked against.
     */
    public final org.json.JSONObject operate(org.json.JSONObject request, long revision) {
        return (org.json.JSONObject) new BridgeCallHandler(2, this, AccountSession2.class, "operate",
                "operate(Lorg/json/JSONObject;J)Lorg/json/JSONObject;", 0, 0, 0).invoke(request, revision);
    }
}
