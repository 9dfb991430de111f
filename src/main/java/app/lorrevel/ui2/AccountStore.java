/*
 * Keeps one cached AccountReplyStore for the most recently loaded account, and stores per-account
 * files in a single directory beside an index.json that names the account whose data is on disk.
 * loadAccount returns the cached session when the id matches. Otherwise it reads the index with a
 * size cap, calls clearAll when the index does not name the requested account, and then builds and
 * caches a new session. loadAccount and clearAll both hold the instance lock, so a wipe cannot
 * interleave with a load.
 */
package app.lorrevel.ui2;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Keeps one AccountReplyStore cached for the last loaded account. Loading a different account wipes
 * the whole directory before a new session starts.
 */
public final class AccountStore {
    /**
     * Kotlin's Regex.matches tests the whole input, so an id must be exactly 36 characters, each a
     * hex digit or a hyphen.
     */
    public static final kotlin.text.Regex UUID_PATTERN = new kotlin.text.Regex("[0-9a-fA-F-]{36}");

    public final File directory;
    public final AtomicFile indexFile;
    /**
     * Written by loadAccount and cleared by clearAll under the instance lock; volatile so
     * unsynchronized readers see the latest assignment.
     */
    public volatile AccountReplyStore cachedAccount;

    public AccountStore(File directory) {
        this.directory = directory;
        this.indexFile = new AtomicFile(new File(directory, "index.json"));
    }

    public final synchronized AccountReplyStore loadAccount(String account) {
        Intrinsics.checkNotNullParameter(account, "account");
        AccountReplyStore current = cachedAccount;
        // Same account as the cached session, so there is no disk read and no wipe.
        if (current != null && Intrinsics.areEqual(current.account, account)) return current;
        // Caps the index at 2 * 1024 * 1024 = 2,097,152 bytes.
        JSONObject index = readIndex(indexFile, 2 * 1024 * 1024);
        String indexedAccount = index != null ? index.optString("account") : null;
        // A null index gives null here, which never equals the non-null account, so a missing or
        // unreadable index also empties the directory.
        if (!Intrinsics.areEqual(indexedAccount, account)) clearAll();
        // Repeats the wipe test so the index is handed to the new session only when it names this
        // account.
        JSONObject active = index != null && Intrinsics.areEqual(index.optString("account"), account) ? index : null;
        AccountReplyStore session = new AccountReplyStore(this, account, active);
        // Assigned after clearAll has run, because clearAll resets the cache to null and would
        // otherwise discard this session.
        cachedAccount = session;
        return session;
    }

    /**
     * Walks top-down, so each directory, starting with directory itself, is visited before its own
     * entries.
     */
    public final synchronized void clearAll() {
        cachedAccount = null;
        try {
            java.util.Iterator files = kotlin.io.FilesKt.walk(directory, kotlin.io.FileWalkDirection.TOP_DOWN).iterator();
            // Deletes every entry of the walk, folding whether each one is gone.
            boolean allDeleted = true;
            while (files.hasNext()) {
                File file = (File) files.next();
                // An entry whose delete() reports failure still counts as gone if it no longer
                // exists; allDeleted comes second so that delete() runs for every entry, even
                // after an earlier failure.
                allDeleted = (file.delete() || !file.exists()) && allDeleted;
            }
        } catch (Throwable e) {
            // Errors from the walk are handed to a.a_2.k rather than rethrown here.
            a.a_2.k(e);
        }
    }

    /**
     * listFiles returns null when directory is not a directory or cannot be read; that case
     * becomes an empty list.
     */
    public static ArrayList<File> listAccountFiles(AccountStore store) {
        File[] files = store.directory.listFiles();
        if (files == null) files = new File[0];
        ArrayList<File> result = new ArrayList<>();
        for (File file : files) {
            if (!Intrinsics.areEqual(file.getName(), "index.json")) result.add(file);
        }
        return result;
    }

    /**
     * The id is checked before it becomes part of a path, so an id such as "../x" throws
     * IllegalArgumentException instead of naming a file outside directory.
     */
    public static File accountFile(AccountStore store, String accountId) {
        if (!UUID_PATTERN.matches(accountId)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return new File(store.directory, accountId + ".json");
    }

    public static JSONObject readIndex(AtomicFile atomicFile, int maxBytes) {
        Object wrapped;
        try {
            FileInputStream stream = atomicFile.openRead();
            try {
                // The channel size is checked before any reading, so an oversized file is rejected
                // without being loaded into memory.
                if (stream.getChannel().size() > maxBytes) throw new IllegalStateException("Check failed.");
                wrapped = new JSONObject(i0.k_2.d0(new InputStreamReader(stream, Charsets.UTF_8)));
            } catch (Throwable e) {
                i0.k_2.p(stream, e);
                throw e;
            }
            stream.close();
        } catch (Throwable e) {
            wrapped = a.a_2.k(e);
        }
        // A result of type Result.Failure becomes null, so callers test for null.
        return wrapped instanceof Result.Failure ? null : (JSONObject) wrapped;
    }
}
