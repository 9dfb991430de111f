/*
 * Computes a version string for the first-run agreement texts by hashing asset files with SHA-256
 * and writing the digest as hex. Each entry in the static agreements list pairs a title with an
 * asset file name, and only the second element of each pair is read when hashing. A change to any
 * file's content, or to the order of the list, gives a different string. ChallengeContinuation
 * sends this value with registration requests.
 */
package app.lorrevel.ui2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public abstract class AgreementVersion {
    /**
     * Elements are kotlin.Pair values whose second component names a file under the
     * first-run-agreements asset folder.
     */
    public static final List agreements;

    static {
        kotlin.Pair licensePair = new kotlin.Pair("用户许可协议", "license.md");
        kotlin.Pair privacyPair = new kotlin.Pair("隐私协议", "privacy.md");
        kotlin.Pair childrenPair = new kotlin.Pair("儿童个人信息保护规则", "children.md");
        agreements = a.a_2.z(new kotlin.Pair[]{licensePair, privacyPair, childrenPair});
    }

    /**
     * Files are fed into one digest in the list's iteration order. A missing asset makes open
     * throw IOException, which reaches the caller.
     */
    public static final String computeAgreementVersion(Context context) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        Iterator it = agreements.iterator();
        while (it.hasNext()) {
            String str = (String) ((kotlin.Pair) it.next()).getSecond();
            InputStream stream = context.getAssets().open("first-run-agreements/" + str);
            Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
            Charset charset = Charsets.UTF_8;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
            String text;
            try {
                text = i0.k_2.d0(bufferedReader);
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    i0.k_2.p(bufferedReader, th);
                    throw th2;
                }
            }
            // Reached only after a successful read.
            bufferedReader.close();
            String normalized = y1.p_2.c0(text, "\r\n", "\n");
            // Hashing encoded UTF-8 bytes keeps the result independent of the platform's default
            // charset.
            byte[] bytes = normalized.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            messageDigest.update(bytes);
            // A zero byte after each file marks where that file ends in the hashed stream.
            messageDigest.update((byte) 0);
        }
        byte[] digest = messageDigest.digest();
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "");
        int i = 0;
        // SHA-256 gives 32 bytes, so the result is 64 lowercase hex characters. %02x formats a
        // negative byte as its unsigned value, so -1 becomes "ff" and 10 becomes "0a".
        for (byte b : digest) {
            i++;
            if (i > 1) {
                sb.append((CharSequence) "");
            }
            Object[] objArr = {Byte.valueOf(b)};
            sb.append((CharSequence) String.format("%02x", Arrays.copyOf(objArr, objArr.length)));
        }
        sb.append((CharSequence) "");
        return sb.toString();
    }
}
