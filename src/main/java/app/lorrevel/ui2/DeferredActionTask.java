/*
 * Runs one of four deferred actions chosen by kind, and the four Object fields mean something
 * different for each kind. The actions are: committing a pending package-installer session,
 * persisting an account's JSON file and trimming the account directory, choosing between two lists
 * from a radio group, and re-rendering a parent statistics report for a new period. Callers build
 * it either with the five-argument constructor, whose last argument is the kind, or with the
 * radio-group constructor, which fixes kind 2. invoke casts the fields for its kind, so a
 * mismatched kind fails with ClassCastException.
 */
package app.lorrevel.ui2;

import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.AtomicFile;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import app.valranix.AppUtils;
import app.velbetra.android.lorrevel.ParentStatsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class DeferredActionTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object list;
    public final Object context;
    public final Object extra;
    public final Object data;

    /**
     * Argument order differs from field order: obj goes to data, while context, list and extra go
     * to the fields of the same name; any stage above 2 selects the report branch.
     */
    public DeferredActionTask(Object obj, Object context, Object list, Object extra, int stage) {
        this.kind = stage;
        this.data = obj;
        this.context = context;
        this.list = list;
        this.extra = extra;
    }

    /**
     * Kind 2 form: the radio group, the list whose first element is the id to compare against, the
     * list returned on a match, and the holder of the fallback list.
     */
    public DeferredActionTask(RadioGroup radioGroup, List list, List list2, kotlin.jvm.internal.Ref.ObjectRef objectRef) {
        this.kind = 2;
        this.context = radioGroup;
        this.list = list;
        this.extra = list2;
        this.data = objectRef;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    kotlin.jvm.internal.Ref.ObjectRef objectRef = (kotlin.jvm.internal.Ref.ObjectRef) this.data;
                    UpdateManager updateManager = (UpdateManager) this.context;
                    SharedPreferences prefs = updateManager.preferences;
                    kotlin.jvm.internal.Ref.BooleanRef booleanRef = (kotlin.jvm.internal.Ref.BooleanRef) this.list;
                    File file = (File) this.extra;
                    Object obj = objectRef.element;
                    // The session id must have been set; an empty holder fails before anything is
                    // written.
                    if (obj == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    int intValue = ((Number) obj).intValue();
                    // The id is saved with a synchronous commit before the session is opened, so
                    // it is on disk before the installer receives the commit; a failed write
                    // aborts the install.
                    if (!prefs.edit().putInt("installerSession", intValue).commit()) {
                        throw new IllegalStateException("暂时无法启动安装，请稍后重试");
                    }
                    try {
                        PackageInstaller.Session openSession = updateManager.packageInstaller.openSession(intValue);
                        try {
                            openSession.commit(updateManager.createStatusIntent(intValue).getIntentSender());
                        } catch (Throwable th) {
                            // If committing fails, the session is closed through
                            // AppUtils.closeFinally with the error before it reaches the outer
                            // handler.
                            try {
                                throw th;
                            } finally {
                                AppUtils.closeFinally(openSession, th);
                            }
                        }
                        openSession.close();
                    } catch (Exception e) {
                        Intrinsics.checkNotNullExpressionValue(prefs, "preferences");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("installerSession");
                        editor.apply();
                        throw e;
                    }
                    // The caller's flag is raised and the file deleted only after a successful
                    // commit and close.
                    booleanRef.element = true;
                    file.delete();
                    break;
                case 1:
                    AccountReplyStore accountReplyStore = (AccountReplyStore) this.data;
                    String str = (String) this.context;
                    AccountStore accountStore = (AccountStore) this.list;
                    JSONObject jSONObject = (JSONObject) this.extra;
                    // Skips the write when the reply store no longer holds this account key.
                    if (accountReplyStore.replies.containsKey(str)) {
                        File accountFile = AccountStore.accountFile(accountStore, str);
                        String jSONObject2 = jSONObject.toString();
                        Intrinsics.checkNotNullExpressionValue(jSONObject2, "toString(...)");
                        byte[] bytes = jSONObject2.getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                        // Payloads over 3145728 bytes (3 MiB) are not written at all.
                        if (bytes.length <= 3145728) {
                            try {
                                // If writing fails, failWrite discards the partial write and the
                                // previous file contents remain.
                                AtomicFile atomicFile = new AtomicFile(accountFile);
                                File file2 = accountStore.directory;
                                file2.mkdirs();
                                FileOutputStream startWrite = atomicFile.startWrite();
                                try {
                                    startWrite.write(bytes);
                                    atomicFile.finishWrite(startWrite);
                                } catch (Exception e2) {
                                    atomicFile.failWrite(startWrite);
                                    throw e2;
                                }
                                ArrayList listAccountFiles = AccountStore.listAccountFiles(accountStore);
                                Iterator it = listAccountFiles.iterator();
                                long j = 0;
                                while (it.hasNext()) {
                                    j += ((File) it.next()).length();
                                }
                                // Deletes files in the order set by SortComparator2(4) until the
                                // total is at most 16777216 bytes (16 MiB). The file just written
                                // is never deleted, and a file that is kept or fails to delete
                                // subtracts 0. Example: at 18 MiB, deleting a first file of 3 MiB
                                // leaves 15 MiB and the loop stops.
                                Iterator it2 = ((List) d1.k_2.v0(listAccountFiles, new SortComparator2(4))).iterator();
                                while (it2.hasNext()) {
                                    File file3 = (File) it2.next();
                                    if (j <= 16777216L) {
                                        break;
                                    }
                                    long length = file3.length();
                                    if (file3.equals(accountFile) || !file3.delete()) {
                                        length = 0;
                                    }
                                    j -= length;
                                }
                            } catch (Throwable th) {
                                a.a_2.k(th);
                            }
                        }
                    }
                    break;
                case 2:
                    RadioGroup radioGroup = (RadioGroup) this.context;
                    List list = (List) this.list;
                    List list2 = (List) this.extra;
                    kotlin.jvm.internal.Ref.ObjectRef objectRef2 = (kotlin.jvm.internal.Ref.ObjectRef) this.data;
                    // Returns the extra list when the checked button's id equals the first element
                    // of list, otherwise the fallback held in data; with no button checked the id
                    // is -1, so it matches only if list starts with -1.
                    return radioGroup.getCheckedRadioButtonId() != ((Number) list.get(0)).intValue() ? (List) objectRef2.element : list2;
                default:
                    ParentStatsActivity parentStatsActivity = (ParentStatsActivity) this.data;
                    String str2 = (String) this.context;
                    LinearLayout linearLayout = (LinearLayout) this.list;
                    JSONObject jSONObject3 = (JSONObject) this.extra;
                    // Sets the period and clears the expanded keys first, so renderReport sees the
                    // new period with nothing expanded.
                    parentStatsActivity.period = str2;
                    parentStatsActivity.expandedKeys.clear();
                    parentStatsActivity.renderReport(linearLayout, jSONObject3);
                    break;
            }
            return kotlin.Unit.INSTANCE;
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
