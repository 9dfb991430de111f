/*
 * Sends an authenticated JSON POST to the backend for a given parent account, taking the current
 * AccountSession as its argument. Both kinds first require a stored session owned by parentAccount
 * and a live session whose identity uid matches it. They then resolve the endpoint against
 * BackendAddress.base() and return what ParentAccountManager.postJson gives for token, the session
 * token, the URL and payload. A mismatch throws IllegalStateException with a message specific to
 * the kind, and every throwable leaves invoke unwrapped.
 */
package app.lorrevel.ui2;

import java.net.URI;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Applied to an AccountSession. kind 0 posts to /api/remote-bank, and any other kind posts to
 * /api/question-catalog.
 */
public final class RemoteBankRequest implements Function1<Object, Object> {
    public final int kind;
    public final ParentAccountManager client;
    public final String parentAccount;
    /**
     * Sent as the first postJson argument, next to the live session's own token.
     */
    public final String token;
    public final JSONObject payload;

    public RemoteBankRequest(int i, String str, String str2, JSONObject jSONObject, ParentAccountManager parentAccountManager) {
        this.kind = i;
        this.client = parentAccountManager;
        this.parentAccount = str;
        this.token = str2;
        this.payload = jSONObject;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The try covers the whole body, so checked exceptions raised inside reach the caller as
        // they are.
        try {
            int kind = this.kind;
            AccountSession session = (AccountSession) obj;
            switch (kind) {
                case 0: {
                    // A null session fails this check before any request is built.
                    Intrinsics.checkNotNullParameter(session, "current");
                    ParentAccountManager client = this.client;
                    if (client.hasStoredSession()) {
                        String current = client.getOwner();
                        String parentAccount = this.parentAccount;
                        // Both the stored owner and the live session must name parentAccount. For
                        // example, if the stored owner changed after this request was created,
                        // nothing is sent.
                        if (Intrinsics.areEqual(parentAccount, current) && session.identity.uid.equals(parentAccount)) {
                            String authToken = session.token;
                            // Resolving an absolute path replaces any path in the base address, keeping
                            // only its scheme and authority. new URI throws URISyntaxException on
                            // a malformed base address.
                            String url = new URI(BackendAddress.base()).resolve("/api/remote-bank").toString();
                            Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
                            // The result is whatever postJson returns, and its failures propagate
                            // unchanged.
                            return client.postJson(this.token, authToken, url, this.payload);
                        }
                    }
                    // Reached when no stored session exists or either identity differs from
                    // parentAccount.
                    throw new IllegalStateException("请先确认这台设备的家长账号");
                }
                default: {
                    Intrinsics.checkNotNullParameter(session, "current");
                    ParentAccountManager client = this.client;
                    if (client.hasStoredSession()) {
                        String current = client.getOwner();
                        String parentAccount = this.parentAccount;
                        if (Intrinsics.areEqual(parentAccount, current) && session.identity.uid.equals(parentAccount)) {
                            String authToken = session.token;
                            // Kind 0's checks apply here too; only the path and the error message
                            // differ.
                            String url = new URI(BackendAddress.base()).resolve("/api/question-catalog").toString();
                            Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
                            return client.postJson(this.token, authToken, url, this.payload);
                        }
                    }
                    throw new IllegalStateException("家长账号已变化");
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws; the outer throw only gives the method a terminating
            // statement.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as URISyntaxException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
