package app.lorrevel.ui2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * The constructor picks the mode. Mode 0 (manager first) returns the token and refreshes the
 * profile. Mode 1 (string first) returns the identity and first requires an owner. Both throw
 * IllegalStateException unless the expected account equals both owner and token uid.
 */
public final class AccountMatcher implements Function1 {
    public final int mode;
    public final ParentAccountManager session;
    public final String expectedAccount;

    public AccountMatcher(String str, ParentAccountManager parentAccountManager) {
        this.mode = 1;
        this.expectedAccount = str;
        this.session = parentAccountManager;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.mode;
        AccountSession s = (AccountSession) obj;
        // A non-AccountSession argument throws ClassCastException, and null fails this check.
        Intrinsics.checkNotNullParameter(s, "current");
        switch (i) {
            case 0:
                String authToken = s.token;
                ParentAccountManager parentAccountManager = this.session;
                String owner = parentAccountManager.getOwner();
                String str = this.expectedAccount;
                // Comparisons are null-safe. Mode 0 never calls isServiceConfigured and relies on getOwner
                // alone.
                if (!Intrinsics.areEqual(str, owner) || !Intrinsics.areEqual(s.identity.uid, str)) {
                    throw new IllegalStateException("\u5bb6\u957f\u8d26\u53f7\u5df2\u53d8\u5316");
                }
                // The refresh starts only after both checks pass.
                parentAccountManager.refreshProfileAsync(s);
                return authToken;
            default:
                ParentAccountManager parentAccountManager2 = this.session;
                if (!parentAccountManager2.isServiceConfigured()) {
                    throw new IllegalStateException("\u5bb6\u957f\u8d26\u53f7\u5df2\u53d8\u5316");
                }
                String owner2 = parentAccountManager2.getOwner();
                String str2 = this.expectedAccount;
                if (Intrinsics.areEqual(str2, owner2) && Intrinsics.areEqual(s.identity.uid, str2)) {
                    return s.identity;
                }
                throw new IllegalStateException("\u5bb6\u957f\u8d26\u53f7\u5df2\u53d8\u5316");
        }
    }

    public AccountMatcher(ParentAccountManager parentAccountManager, String str) {
        this.mode = 0;
        this.session = parentAccountManager;
        this.expectedAccount = str;
    }
}
