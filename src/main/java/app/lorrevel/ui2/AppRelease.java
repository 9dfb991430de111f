/*
 * Describes one downloadable app build: version code and name, release notes, download URI, size
 * and a sha256 string. toJson writes the URI in its string form and the other fields as they are,
 * and any JSONException leaves through sneakyThrow. equals, hashCode and toString all cover the
 * same six fields.
 */
package app.lorrevel.ui2;

import java.net.URI;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONObject;

public final class AppRelease {
    public final long versionCode;
    public final String versionName;
    public final String notes;
    public final URI downloadUrl;
    public final long size;
    public final String sha256;

    public AppRelease(long j, String str, String str2, URI uri, long j2, String str3) {
        this.versionCode = j;
        this.versionName = str;
        this.notes = str2;
        this.downloadUrl = uri;
        this.size = j2;
        this.sha256 = str3;
    }

    /**
     * Keys match the field names, for example versionCode and downloadUrl. org.json drops a key
     * whose value is null, so a null notes or versionName leaves that key out.
     */
    public final JSONObject toJson() {
        try {
            return new JSONObject().put("versionCode", this.versionCode).put("versionName", this.versionName).put("notes", this.notes).put("downloadUrl", this.downloadUrl.toString()).put("size", this.size).put("sha256", this.sha256);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Intrinsics.areEqual compares the string and URI fields by value and treats two nulls as
     * equal.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof AppRelease)) {
                return false;
            }
            AppRelease appRelease = (AppRelease) obj;
            if (this.versionCode == appRelease.versionCode && Intrinsics.areEqual(this.versionName, appRelease.versionName) && Intrinsics.areEqual(this.notes, appRelease.notes) && Intrinsics.areEqual(this.downloadUrl, appRelease.downloadUrl) && this.size == appRelease.size && Intrinsics.areEqual(this.sha256, appRelease.sha256)) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Uses every field that equals compares, so equal releases hash alike.
        return this.sha256.hashCode() + ((Long.hashCode(this.size) + ((this.downloadUrl.hashCode() + d1.c_2.a(d1.c_2.a(Long.hashCode(this.versionCode) * 31, 31, this.versionName), 31, this.notes)) * 31)) * 31);
    }

    /**
     * The labels code, version and download stand for versionCode, versionName and downloadUrl, so
     * they differ from the toJson keys.
     */
    @Override
    public final String toString() {
        long j = this.versionCode;
        String str = this.versionName;
        String str2 = this.notes;
        URI uri = this.downloadUrl;
        long j2 = this.size;
        String str3 = this.sha256;
        StringBuilder sb = new StringBuilder("AppRelease(code=");
        sb.append(j);
        sb.append(", version=");
        sb.append(str);
        sb.append(", notes=");
        sb.append(str2);
        sb.append(", download=");
        sb.append(uri);
        sb.append(", size=");
        sb.append(j2);
        sb.append(", sha256=");
        sb.append(str3);
        sb.append(")");
        return sb.toString();
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
