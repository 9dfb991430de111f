/*
 * Runs one of several fixed no-argument jobs picked by taskId, so one Function0 class can stand
 * for many deferred values. invoke switches on the id. Low ids return Unit or a boolean constant,
 * and id 3 waits briefly. Id 7 builds an RSA key pair and id 11 parses a bundled JSON resource. Id
 * 12, id 13 and every other id derive subject lists and lookup maps from configuration that
 * QuizStatsBuilder holds lazily. Any failure, checked or not, leaves invoke unwrapped through
 * sneakyThrow.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.ChildHomeActivity;
import app.velbetra.android.lorrevel.FeedbackActivity;
import app.velbetra.android.lorrevel.PermissionSetupActivity;
import app.velbetra.android.lorrevel.QuizActivity;
import kotlin.Pair;
import kotlin.Unit;
import collections.CollectionOps;
import d1.CollectionUtils;
import d1.MapCopies;
import collections.SizeHints;
import kotlin.jvm.functions.Function0;
import app.valranix.AppUtils;
import kotlin.text.Charsets;
import util.CoroutineUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DataLoader implements Function0 {
    /**
     * Fixed at construction and read on every invoke. Nothing is cached here, so each call reruns
     * its branch; id 7, for example, makes a fresh key pair each time.
     */
    public final int taskId;

    public DataLoader(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public final Object invoke() {
        try {
            int taskId = this.taskId;
            // Loop index used only by the id 12 branch.
            int i = 0;
            switch (taskId) {
                case 0:
                    return Unit.INSTANCE;
                case 1:
                    return Boolean.TRUE;
                case 2:
                    {
                        int stable = ChildHomeActivity.stable;
                        return Unit.INSTANCE;
                    }
                case 3:
                    // Blocks the calling thread for 50 ms. An InterruptedException escapes
                    // unchanged through the catch below.
                    Thread.sleep(50L);
                    return Unit.INSTANCE;
                case 4:
                    return Boolean.FALSE;
                case 5:
                    {
                        int stable = FeedbackActivity.STABILITY;
                        return Unit.INSTANCE;
                    }
                case 6:
                    {
                        return Unit.INSTANCE;
                    }
                case 7:
                    {
                        // getInstance throws NoSuchAlgorithmException if no provider offers RSA. A
                        // 3072-bit key is CPU-heavy to generate, so this branch should not run on
                        // a latency-sensitive thread.
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                        generator.initialize(3072);
                        return generator.generateKeyPair();
                    }
                case 8:
                    {
                        int stable = PermissionSetupActivity.stable;
                        return Unit.INSTANCE;
                    }
                case 9:
                    {
                        QuizActivity current = QuizActivity.current;
                        return Unit.INSTANCE;
                    }
                case 10:
                    {
                        QuizActivity current = QuizActivity.current;
                        return QuizActivity.sharedState;
                    }
                case 11:
                    {
                        // The resource name has no leading slash, so the class loader looks it up
                        // at the classpath root. A null loader and a missing resource both end in
                        // the same IllegalStateException.
                        ClassLoader classLoader = QuizStatsBuilder.class.getClassLoader();
                        InputStream resourceAsStream;
                        if (classLoader != null) {
                            resourceAsStream = classLoader.getResourceAsStream("lorrevel-classifications.json");
                        } else {
                            resourceAsStream = null;
                        }
                        if (resourceAsStream == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        // Bytes are decoded as UTF-8 and read through an 8192-char buffer.
                        InputStreamReader reader = new InputStreamReader(resourceAsStream, Charsets.UTF_8);
                        BufferedReader bufferedReader = new BufferedReader(reader, 8192);
                        JSONObject document;
                        try {
                            // readText consumes the whole stream. The JSONObject constructor
                            // throws JSONException if the text is not a single JSON object.
                            document = new JSONObject(AppUtils.readText(bufferedReader));
                        } catch (Throwable e) {
                            // On a read or parse failure the reader is closed through closeFinally
                            // with the original error, and that error is rethrown.
                            try {
                                throw e;
                            } finally {
                                AppUtils.closeFinally(bufferedReader, e);
                            }
                        }
                        // On the success path the reader is closed only after parsing has
                        // finished.
                        bufferedReader.close();
                        return document;
                    }
                case 12:
                    {
                        // getJSONArray throws JSONException if "subject" is absent or is not an
                        // array, and that aborts the whole branch.
                        JSONArray subjects = ((JSONObject) QuizStatsBuilder.reportConfig.getValue()).getJSONArray("subject");
                        ArrayList list = Dialogs.toJsonObjectList(subjects);
                        ArrayList enabled = new ArrayList();
                        int size = list.size();
                        while (i < size) {
                            Object o = list.get(i);
                            i++;
                            // Keeps only entries whose "enabled" is true. For example,
                            // [{enabled:true},{enabled:false}] yields a one-element list. A
                            // missing or non-boolean "enabled" throws JSONException rather than
                            // skipping the entry.
                            if (((JSONObject) o).getBoolean("enabled")) {
                                enabled.add(o);
                            }
                        }
                        return enabled;
                    }
                case 13:
                    {
                        Iterable iterable = (List) QuizStatsBuilder.secondaryConfig.getValue();
                        // Capacity comes from the size hint so the map need not grow while
                        // filling, with a floor of 16.
                        int capacity = MapCopies.mapCapacity(SizeHints.sizeHint(iterable));
                        Map map = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                        for (JSONObject subject : (Iterable<JSONObject>) iterable) {
                            // getString throws if "code" or "name" is missing. A repeated code
                            // keeps the last name, but LinkedHashMap keeps the position of the
                            // first insertion.
                            map.put(subject.getString("code"), subject.getString("name"));
                        }
                        return map;
                    }
                default:
                    {
                        Iterable iterable = (List) QuizStatsBuilder.secondaryConfig.getValue();
                        ArrayList entries = new ArrayList();
                        // Builds alias-to-code pairs. The code itself comes first, then each
                        // alias, all mapping to the same code.
                        for (JSONObject subject : (Iterable<JSONObject>) iterable) {
                            String code = subject.getString("code");
                            JSONArray aliases = subject.getJSONArray("aliases");
                            List codeList = CoroutineUtils.singletonListOf(code);
                            int length = aliases.length();
                            ArrayList aliasList = new ArrayList(length);
                            for (int j = 0; j < length; j++) {
                                aliasList.add(aliases.getString(j));
                            }
                            // Example: {code:"M1", aliases:["a","b"]} gives names [M1, a, b] and
                            // pairs (M1,M1), (a,M1), (b,M1).
                            ArrayList names = CollectionUtils.plus(codeList, aliasList);
                            ArrayList subjectEntries = new ArrayList(SizeHints.sizeHint(names));
                            int size = names.size();
                            int k = 0;
                            while (k < size) {
                                Object o = names.get(k);
                                k++;
                                subjectEntries.add(new Pair((String) o, code));
                            }
                            // Appends this subject's pairs to entries, preserving subject order.
                            CollectionOps.addAll(subjectEntries, entries);
                        }
                        return MapCopies.toMap(entries);
                    }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as NoSuchAlgorithmException, InterruptedException and
            // JSONException are rethrown as themselves, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
