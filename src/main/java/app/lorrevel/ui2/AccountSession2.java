package app.lorrevel.ui2;

import java.util.LinkedHashMap;

public final class AccountSession2 {
    public final ParentAccountManager manager;
    public final ControlManager control;
    public final LinkedHashMap hub;
    public long lastSyncMillis = -10000;

    /**
     * Both managers are required; a null for either one fails here, before any field is set.
     */
    public AccountSession2(ParentAccountManager parentAccountManager, ControlManager controlManager) {
        q1.h.e(parentAccountManager, "account");
        q1.h.e(controlManager, "control");
        this.manager = parentAccountManager;
        this.control = controlManager;
        this.hub = new LinkedHashMap();
    }
}
