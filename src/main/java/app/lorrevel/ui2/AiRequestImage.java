/*
 * Immutable value that pairs an optional label with a required data string, with equality, hashing
 * and text form built from both fields. Two images are equal only when label and data both match,
 * and a null label matches only another null label.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class AiRequestImage {
    public final String label;
    public final String data;

    public AiRequestImage(String label, String data) {
        // data must be non-null and a null here throws at once, while label may be null.
        Intrinsics.checkNotNullParameter(data, "data");
        this.label = label;
        this.data = data;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiRequestImage)) {
            return false;
        }
        AiRequestImage aiRequestImage = (AiRequestImage) obj;
        return Intrinsics.areEqual(this.label, aiRequestImage.label) && Intrinsics.areEqual(this.data, aiRequestImage.data);
    }

    public final int hashCode() {
        String str = this.label;
        // A null label hashes as 0, so only data's hash counts then; for example, label null and a
        // data hash of 7 give 7.
        return this.data.hashCode() + ((str == null ? 0 : str.hashCode()) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("AiRequestImage(label=");
        sb.append(this.label);
        sb.append(", data=");
        sb.append(this.data);
        sb.append(")");
        return sb.toString();
    }
}
