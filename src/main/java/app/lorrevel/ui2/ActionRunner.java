/*
 * Runs one of six two-argument actions chosen by kind, and each one reads payload as a different
 * type. The actions are: permission-gated actions on the child home screen and on a layout's
 * context, scheduling a delayed launch check, recording a triggered usage event, loading a
 * downsampled question image into an ImageView, and a character search that yields a position
 * pair. first and second must match the types the chosen branch casts to. Every branch returns
 * Unit except the search, which returns a Pair or null. Any throwable is rethrown unchanged
 * through sneakyThrow.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.velbetra.android.lorrevel.AppLaunchCheckActivity;
import app.velbetra.android.lorrevel.ChildHomeActivity;

import a.CoroutineUtils;
import kotlin.Result.Failure;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import y1.StringsKt;

import java.util.NoSuchElementException;

import org.json.JSONObject;

/**
 * kind selects the branch in invoke and fixes what payload, first and second must be; a payload or
 * argument of the wrong type fails with a ClassCastException from the casts.
 */
public final class ActionRunner implements Function2 {
    public final int kind;
    public final Object payload;

    public ActionRunner(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Fixes kind 5 with gate as the payload, which is the setup the image-loading branch of invoke
     * expects.
     */
    public ActionRunner(TutorRepository store, LorreVel gate) {
        this.kind = 5;
        this.payload = gate;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // Any throwable, checked or not, leaves through sneakyThrow without being wrapped.
        try {
            Object found = null;
            Unit unit = Unit.INSTANCE;
            Object obj = this.payload;
            switch (this.kind) {
                case 1: {
                    String[] permissions = (String[]) first;
                    Function0 action = (Function0) second;
                    ChildHomeActivity activity = (ChildHomeActivity) obj;
                    Intrinsics.checkNotNullParameter(permissions, "permissions");
                    Intrinsics.checkNotNullParameter(action, "action");
                    // If at least one of the permissions is held, the action runs at once.
                    // Otherwise an ActionTask built from the permissions and the action is stored
                    // in pendingDeepLink before the launcher asks for the permissions.
                    if (GateHelpers.hasAnyPermission(activity, permissions)) {
                        action.invoke();
                    } else {
                        activity.pendingDeepLink = new ActionTask(activity, permissions, action, 1);
                        activity.permissionLauncher.launch(permissions);
                    }
                    return unit;
                }
                case 2: {
                    View view = (LinearLayout) obj;
                    String[] permissions = (String[]) first;
                    Function0 open = (Function0) second;
                    Intrinsics.checkNotNullParameter(permissions, "permissions");
                    Intrinsics.checkNotNullParameter(open, "open");
                    Context context = view.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                    // Unlike kind 1, this branch never requests permissions: with none held it
                    // only shows a toast asking the user to enable camera or photo access.
                    if (GateHelpers.hasAnyPermission(context, permissions)) {
                        open.invoke();
                    } else {
                        Context context2 = view.getContext();
                        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
                        GateHelpers.showToast(context2, "请先为自律宝开启相机或相册权限。", false);
                    }
                    return unit;
                }
                case 3: {
                    AppLaunchCheckActivity activity = (AppLaunchCheckActivity) obj;
                    String pkg = (String) first;
                    String className = (String) second;
                    Intrinsics.checkNotNullParameter(pkg, "pkg");
                    // All six conditions must hold: the package is the one in flight, a class name
                    // is given, no launch was opened yet, uptime has reached launchStartTime, the
                    // lock is not active and the component resolves.
                    if (pkg.equals(activity.inFlightPackage) && className != null && className.length() != 0 && !activity.launchOpened && SystemClock.uptimeMillis() >= activity.launchStartTime && !activity.getLockPolicy().isLockActive() && activity.canResolveActivity(pkg, className)) {
                        // Set before posting, so later calls fail the launchOpened test and post
                        // no second check.
                        activity.launchOpened = true;
                        // launchStartTime is read now and handed to the task, which runs 1200 ms
                        // later on mainHandler.
                        long startTime = activity.launchStartTime;
                        activity.mainHandler.postDelayed(new LaunchCheckTask(activity, pkg, startTime, 0), 1200L);
                    }
                    return unit;
                }
                case 4: {
                    UsageTracker usageTracker = (UsageTracker) obj;
                    String owner = (String) first;
                    long at = (Long) second;
                    Intrinsics.checkNotNullParameter(owner, "owner");
                    // The event is added only when markConfigured returns true, and it carries the
                    // fixed id and kind triggered plus the time at.
                    if (usageTracker.markConfigured(owner, at)) {
                        EventStore eventStore = usageTracker.store;
                        eventStore.addEventIfNew(owner, new JSONObject().put("id", "triggered").put("kind", "triggered").put("at", at));
                    }
                    return unit;
                }
                case 5: {
                    LorreVel gate = (LorreVel) obj;
                    String id2 = (String) first;
                    ImageView view = (ImageView) second;
                    Intrinsics.checkNotNullParameter(id2, "id");
                    Intrinsics.checkNotNullParameter(view, "view");
                    Object result;
                    try {
                        String path = gate.questionImages.fileFor(id2).getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode only fills outWidth and outHeight without allocating
                        // pixels. A zero or negative size means the file could not be read, and an
                        // exception saying the image cannot be read is thrown.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        if (options.outWidth <= 0 || options.outHeight <= 0) {
                            throw new IllegalArgumentException("图片无法读取");
                        }
                        // Halve the resolution until the image fits within 540x800.
                        options.inSampleSize = 1;
                        // Example: a 2000 by 3000 image tries 1, 2 and 4, and stops at 4 because
                        // 500 is at most 540 and 750 is at most 800.
                        while (options.outWidth / options.inSampleSize > 540 || options.outHeight / options.inSampleSize > 800) {
                            options.inSampleSize *= 2;
                        }
                        // A fresh Options object leaves inJustDecodeBounds false, so this decode
                        // returns real pixels at the chosen sample size; a null result is turned
                        // into an exception.
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inSampleSize = options.inSampleSize;
                        Bitmap decoded = BitmapFactory.decodeFile(path, options2);
                        if (decoded == null) {
                            throw new IllegalStateException("图片无法读取");
                        }
                        result = decoded;
                    } catch (Throwable th) {
                        // Every failure, whether from fileFor, bounds checking or decoding,
                        // becomes a Result failure instead of propagating.
                        result = CoroutineUtils.createFailure(th);
                    }
                    // A failure yields null, so the view is set to GONE (8) and its image cleared;
                    // a decoded bitmap makes it VISIBLE (0).
                    Bitmap bitmap = (Bitmap) (result instanceof Failure ? null : result);
                    view.setVisibility(bitmap == null ? 8 : 0);
                    view.setImageBitmap(bitmap);
                    return unit;
                }
                default: {
                    // The default kind searches sequence, starting at index, for the first
                    // character matching any of chars. It returns Pair(position, 1), or null when
                    // nothing matches.
                    char[] chars = (char[]) obj;
                    CharSequence sequence = (CharSequence) first;
                    int index = (Integer) second;
                    search: {
                        // A single char in a String is found with String.indexOf, which treats a
                        // negative start as 0 and returns -1 for a start past the end.
                        if (chars.length == 1 && sequence instanceof String) {
                            int length = chars.length;
                            if (length == 0) {
                                throw new NoSuchElementException("Array is empty.");
                            }
                            if (length != 1) {
                                throw new IllegalArgumentException("Array has more than one element.");
                            }
                            index = ((String) sequence).indexOf(chars[0], index);
                        } else {
                            // Otherwise a negative start is clamped to 0, and each position up to
                            // the last index is compared against every char with
                            // Dialogs.charEquals. The first hit leaves the labeled block with
                            // index at that position.
                            if (index < 0) {
                                index = 0;
                            }
                            int lastIndex = StringsKt.getLastIndex(sequence);
                            if (index <= lastIndex) {
                                while (true) {
                                    char current = sequence.charAt(index);
                                    for (char c : chars) {
                                        if (Dialogs.charEquals(c, current, false)) {
                                            break search;
                                        }
                                    }
                                    if (index == lastIndex) {
                                        break;
                                    }
                                    index++;
                                }
                            }
                            // Reached when the scan ends without a hit or the start lies past the
                            // end. Example: chars a and b in "xxbya" from index 0 give Pair(2, 1),
                            // and from index 3 they give Pair(4, 1).
                            index = -1;
                        }
                    }
                    if (index >= 0) {
                        found = new Pair(index, 1);
                    }
                    return found;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows the given throwable unchanged through the unchecked cast to T and never returns;
     * the return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
