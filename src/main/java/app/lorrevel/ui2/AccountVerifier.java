/*
 * Runs one account-verification submission as a coroutine body. It picks the account flow, checks
 * the inputs, builds a JSON request and posts it to the account API, and returns the flow only
 * when the server answers approved. create copies every captured value into a new instance bound
 * to the new continuation, and invoke runs that copy. invokeSuspend does all the work in one pass
 * with no suspension points, and any throwable leaves it unchanged.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class AccountVerifier extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AccountChallenge session;
    public final ParentAccountManager api;
    public final ManagementAction flow;
    public final AuthMode mode;
    public final String phone;
    public final boolean skipPassword;
    public final String code;
    public final String newPin;
    public final String password;

    /**
     * The three trailing strings map in order to password, code and newPin. create passes the
     * fields back in that same order, so reordering either side silently swaps the values.
     */
    public AccountVerifier(AccountChallenge accountChallenge, ParentAccountManager parentAccountManager, ManagementAction managementAction, AuthMode ioDispatcher, String str, boolean z, String str2, String str3, String str4, Continuation continuation) {
        super(2, continuation);
        this.session = accountChallenge;
        this.api = parentAccountManager;
        this.flow = managementAction;
        this.mode = ioDispatcher;
        this.phone = str;
        this.skipPassword = z;
        this.password = str2;
        this.code = str3;
        this.newPin = str4;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((AccountVerifier) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new AccountVerifier(this.session, this.api, this.flow, this.mode, this.phone, this.skipPassword, this.password, this.code, this.newPin, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            a.a_2.V(obj);
            ParentAccountManager parentAccountManager = this.api;
            AccountChallenge accountChallenge = this.session;
            // An existing challenge supplies its own flow and token. Without one, a new flow is
            // started for the given action, and no challenge or code is sent.
            AccountFlow accountFlow = accountChallenge != null ? accountChallenge.flow : parentAccountManager.startFlow(this.flow, true);
            // Skipping the password sends an empty string, which still passes the non-null check
            // below.
            String str = this.skipPassword ? "" : this.password;
            String str2 = accountChallenge != null ? accountChallenge.token : null;
            // Dereferences the manager so that a null api fails here, before any request is built.
            parentAccountManager.getClass();
            AuthMode mode = this.mode;
            Intrinsics.checkNotNullParameter(mode, "mode");
            String phone = this.phone;
            Intrinsics.checkNotNullParameter(phone, "phone");
            Intrinsics.checkNotNullParameter(str, "password");
            String code = this.code;
            // code must be non-null even though it is only sent together with a challenge token.
            Intrinsics.checkNotNullParameter(code, "code");
            String newPin = this.newPin;
            Intrinsics.checkNotNullParameter(newPin, "newPin");
            // Only flows with nativeFlag set may be submitted.
            if (!accountFlow.nativeFlag) {
                throw new IllegalStateException("Check failed.");
            }
            // A new PIN is required exactly when the action is RECOVER_MANAGEMENT.
            // RECOVER_MANAGEMENT with PIN 1234 gives true != true and passes. Any other action
            // with an empty PIN gives false != false and passes. RECOVER_MANAGEMENT with an empty
            // PIN throws.
            if ((accountFlow.action == ManagementAction.RECOVER_MANAGEMENT) != newPin.length() > 0) {
                throw new IllegalStateException("Check failed.");
            }
            JSONObject request = new JSONObject().put("flow", accountFlow.id).put("mode", mode.value).put("phone", phone).put("password", str);
            // Recovery requests carry no agreement version; every other mode sends the one
            // computed from the app context.
            if (mode != AuthMode.RECOVER) {
                request.put("agreementVersion", AgreementVersion.computeAgreementVersion(parentAccountManager.appContext));
            }
            if (str2 != null) {
                request.put("challenge", str2).put("code", code);
            }
            if (newPin.length() > 0) {
                // Only the salt and hash from the PIN record go into the request, not the PIN text
                // itself.
                Pair pinRecord = LorreVelHelper.createAdminPinRecord(newPin);
                request.put("pin", new JSONObject().put("salt", (String) pinRecord.getFirst()).put("hash", (String) pinRecord.getSecond()));
            }
            Intrinsics.checkNotNull(request);
            // A missing approved field counts as false and leads to the exception below.
            if (ParentAccountManager.postToApi(12, "submit", null, request, parentAccountManager).optBoolean("approved")) {
                return accountFlow;
            }
            throw new IllegalStateException("未能完成账号验证，请重试");
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
