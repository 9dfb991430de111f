/*
 * Holds coroutine bodies keyed by kind, used by several screens and services. They initialize
 * child mode, shrink a Base64 image to at most 160 pixels on its longer side, list launchable
 * apps, load the signed-in parent's feedback replies, list permission items, decode a bitmap file
 * or start a sync. invoke copies the job through create with the completion and runs the copy;
 * create re-casts subject to the type its kind expects. Kinds 0, 7 and 8 hand back Unit whatever
 * the body returns, and the rest return the body's result.
 */
package monitor;

import android.util.Base64;

import app.velbetra.android.lorrevel.AppSelectionActivity;
import app.velbetra.android.lorrevel.PermissionSetupActivity;
import app.velbetra.android.lorrevel.QuizHomeActivity;
import app.lorrevel.ui2.AccountReplyStore;
import app.lorrevel.ui2.AccountSession;
import app.lorrevel.ui2.BackendAddress;
import app.lorrevel.ui2.ChildModeController;
import app.lorrevel.ui2.ControlManager;
import app.lorrevel.ui2.DownsampledBitmap;
import app.lorrevel.ui2.FeedbackRepliesController;
import app.lorrevel.ui2.GateHelpers;
import app.lorrevel.ui2.ParentAccountManager;
import app.lorrevel.ui2.ParentLoginRequiredException;
import app.lorrevel.ui2.ReplySnapshot;
import app.lorrevel.ui2.SyncManager;
import app.valranix.ValraNixManager;

import results.CoroutineUtils;
import kotlin.Pair;
import kotlin.Unit;
import d1.ActionCallable;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

// Single-argument suspend lambda bodies used by several screens and services, selected by kind.
public final class ScreenActionJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Object subject;
    /**
     * Indexes the body in invoke, create and invokeSuspend. create keeps this value for the copy,
     * except that any value above 7 becomes 8.
     */
    public final int     kind;

    public ScreenActionJob(Object subject, Continuation c, int kind) { super(2, c); this.subject=subject; this.kind=kind; }

    @Override public final Object invoke(Object scope, Object completion) {
        CoroutineScope cs = (CoroutineScope) scope;
        Continuation c = (Continuation) completion;
        switch (kind) { case 0: ((ScreenActionJob)create(cs, c)).invokeSuspend(Unit.INSTANCE); return Unit.INSTANCE;
                     case 1: return ((ScreenActionJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     case 2: return ((ScreenActionJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     case 3: return ((ScreenActionJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     case 4: return ((ScreenActionJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     case 5: return ((ScreenActionJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     case 6: return ((ScreenActionJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     case 7: ((ScreenActionJob)create(cs, c)).invokeSuspend(Unit.INSTANCE); return Unit.INSTANCE;
                     default: ((ScreenActionJob)create(cs, c)).invokeSuspend(Unit.INSTANCE); return Unit.INSTANCE; }
    }
    @Override public final Continuation create(Object value, Continuation c) {
        switch (kind) { case 0: return new ScreenActionJob((ChildModeController)subject, c, 0);
                     case 1: return new ScreenActionJob((String)subject, c, 1);
                     case 2: return new ScreenActionJob((AppSelectionActivity)subject, c, 2);
                     case 3: return new ScreenActionJob((FeedbackRepliesController)subject, c, 3);
                     case 4: return new ScreenActionJob((ControlManager)subject, c, 4);
                     case 5: return new ScreenActionJob((PermissionSetupActivity)subject, c, 5);
                     case 6: return new ScreenActionJob((DownsampledBitmap)subject, c, 6);
                     case 7: return new ScreenActionJob((QuizHomeActivity)subject, c, 7);
                     default: return new ScreenActionJob((SyncManager)subject, c, 8); }
    }
    @Override public final Object invokeSuspend(Object result) {
        switch (kind) {
            case 0: CoroutineUtils.throwOnFailure(result); ((ChildModeController)subject).initializeState(); return Unit.INSTANCE;
            case 1: CoroutineUtils.throwOnFailure(result); String base64 = (String)subject;
                    // Flag 0 is Base64.DEFAULT.
                    byte[] bytes = Base64.decode(base64, 0);
                    int dim = 160;
                    android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                    // The first decode only reads the dimensions into bounds and allocates no
                    // pixels, so the sample size can be chosen before the full decode.
                    bounds.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // Example: a 1000x600 image gives 1000/160 = 6, which BitmapFactory rounds
                    // down to the power of two 4, so it decodes at 250x150. An image under 160
                    // pixels, or bytes that are not an image (outWidth -1), gives 0, which is
                    // raised to 1.
                    int sample = Math.max(bounds.outWidth, bounds.outHeight) / dim; if (sample < 1) { sample = 1; }
                    android.graphics.BitmapFactory.Options sampled = new android.graphics.BitmapFactory.Options();
                    sampled.inSampleSize = sample;
                    android.graphics.Bitmap sampledBmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sampled);
                    // Null when the bytes cannot be decoded as an image.
                    if (sampledBmp == null) { return null; }
                    float ratio = (float)dim / (float)Math.max(sampledBmp.getWidth(), sampledBmp.getHeight());
                    // Capping the ratio at 1 keeps images already within 160 pixels at their size,
                    // so they are never enlarged. In the example above, 160/250 = 0.64 gives
                    // 160x96.
                    if (ratio > 1.0f) { ratio = 1.0f; }
                    int dw = (int)((float)sampledBmp.getWidth()*ratio); if (dw < 1) { dw = 1; }
                    // Each side is kept at least 1 pixel, because a very thin image can scale
                    // below one and createScaledBitmap rejects a zero size.
                    int dh = (int)((float)sampledBmp.getHeight()*ratio); if (dh < 1) { dh = 1; }
                    return android.graphics.Bitmap.createScaledBitmap(sampledBmp, dw, dh, true);
            case 2: CoroutineUtils.throwOnFailure(result); return new ValraNixManager((AppSelectionActivity)subject).getLaunchableApps();
            case 3: CoroutineUtils.throwOnFailure(result); ParentAccountManager accounts = ((FeedbackRepliesController)subject).accountManager;
                    // Without a stored session the call fails with ParentLoginRequiredException
                    // before anything is loaded.
                    if (!accounts.hasStoredSession()) { throw new ParentLoginRequiredException(0); }
                    // The session is loaded under sessionLock only when it is not yet in memory.
                    if (accounts.session == null) { synchronized (accounts.sessionLock) { accounts.loadSession(); } }
                    AccountReplyStore replyStore;
                    synchronized (accounts.feedbackInbox) {
                        // The session is read again under the inbox lock. It can still be null
                        // after loading, and that case also demands a parent login.
                        AccountSession sess = accounts.session; if (sess == null) { throw new ParentLoginRequiredException(0); }
                        // The reply store is keyed by the feedback endpoint address followed by
                        // the account uid, so each parent account gets its own store.
                        replyStore = accounts.feedbackInbox.loadAccount(app.lorrevel.ui2.BackendAddress.url("/api/feedback\n").concat(sess.identity.uid)); }
                    // Replies are read through the store's runLocked, and the store is returned
                    // alongside them.
                    ReplySnapshot replies = (ReplySnapshot)replyStore.runLocked(new ActionCallable(7, replyStore));
                    return new Pair(replyStore, replies);
            case 5: CoroutineUtils.throwOnFailure(result); PermissionSetupActivity activity = (PermissionSetupActivity)subject;
                    // Items are built from the features the activity currently reports as granted.
                    return GateHelpers.buildPermissionItems(activity, GateHelpers.getGrantedFeatures(activity));
            // decodeFile returns null when the file is missing or cannot be decoded.
            case 6: CoroutineUtils.throwOnFailure(result); return android.graphics.BitmapFactory.decodeFile(((DownsampledBitmap)subject).path);
            // The sync starts only when isReady reports true; otherwise nothing runs and Unit is
            // still returned.
            default: CoroutineUtils.throwOnFailure(result); if (((SyncManager)subject).isReady()) { ((SyncManager)subject).launchSync(); } return Unit.INSTANCE;
        }
    }
}
