/*
 * Turns an AccountSession into one of three results, chosen by kind: a ControlStartApproval, an
 * unread-replies flag, or an identity and profile pair. Each branch first requires a non-null
 * session and then calls into the ParentAccountManager given at construction. Any Throwable thrown
 * along the way leaves invoke unchanged through sneakyThrow, so callers see the same exception
 * type.
 */
package app.lorrevel.ui2;

import android.os.SystemClock;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class AccountAction implements kotlin.jvm.functions.Function1 {
    /**
     * Branch selector: 0 builds a control start approval, 1 refreshes the unread-replies flag, and
     * any other value returns the identity with its fetched profile.
     */
    public final int kind;
    public final ParentAccountManager manager;

    public AccountAction(ParentAccountManager parentAccountManager, int i) {
        this.kind = i;
        this.manager = parentAccountManager;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    ParentAccountManager parentAccountManager = this.manager;
                    AccountSession accountSession = (AccountSession) obj;
                    Intrinsics.checkNotNullParameter(accountSession, "current");
                    AccountIdentity accountIdentity = accountSession.identity;
                    // The identity is checked and the profile fetched before anything is built, so
                    // a failure in either throws and no approval is returned.
                    parentAccountManager.checkIdentity(accountIdentity);
                    parentAccountManager.fetchProfile(accountSession);
                    String str = accountIdentity.uid;
                    Object obj2 = parentAccountManager.ownerLock;
                    ControlStartApproval controlStartApproval;
                    // Holding ownerLock makes stateVersion and the authorization snapshot come
                    // from one consistent view of the manager's state.
                    synchronized (obj2) {
                        controlStartApproval = new ControlStartApproval(new ControlAuthorization(str, (String) parentAccountManager.deviceIdSource.getValue(), true, System.currentTimeMillis(), SystemClock.elapsedRealtime(), parentAccountManager.getBootCount()), parentAccountManager.stateVersion, true);
                    }
                    return controlStartApproval;
                case 1:
                    ParentAccountManager parentAccountManager2 = this.manager;
                    AccountSession accountSession2 = (AccountSession) obj;
                    Intrinsics.checkNotNullParameter(accountSession2, "current");
                    // The "hasUnread" boolean from the JSON response is written to sessionChecked;
                    // getBoolean throws if the key is missing, and that exception then passes
                    // through sneakyThrow.
                    parentAccountManager2.sessionChecked = parentAccountManager2.postJson("hasUnreadReplies", accountSession2.token, BackendAddress.url("/api/feedback"), new JSONObject()).getBoolean("hasUnread");
                    return kotlin.Unit.INSTANCE;
                default:
                    ParentAccountManager parentAccountManager3 = this.manager;
                    AccountSession accountSession3 = (AccountSession) obj;
                    Intrinsics.checkNotNullParameter(accountSession3, "current");
                    ChildProfile fetchProfile = parentAccountManager3.fetchProfile(accountSession3);
                    return new kotlin.Pair(accountSession3.identity, fetchProfile);
            }
        } catch (Throwable th) {
            // The throwable is rethrown as is, with no wrapping; sneakyThrow never actually
            // returns, so this throw statement only exists for the compiler.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so at run time this throws the original throwable even when
        // it is a checked exception.
        throw (T) thrown;
    }
}
