/*
 * Holds one reply: a status code, its text content and an optional image pair; equality and
 * hashing cover all three, with a null image contributing 0 to the hash.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class ApiReply {
    public final String content;
    public final int label;
    public final kotlin.Pair image;

    // Bit 2 of mask defaults content to "", bit 4 defaults image to null.
    public ApiReply(int status, String content, kotlin.Pair image, int mask) {
        // Applied before the null check, so a caller setting bit 2 may pass null content; with
        // mask 6, content becomes "" and image null whatever was passed.
        if ((mask & 2) != 0) {
            content = "";
        }
        Intrinsics.checkNotNullParameter(content, "content");
        kotlin.Pair replyImage = (mask & 4) != 0 ? null : image;
        this.label = status;
        this.content = content;
        this.image = replyImage;
    }

    public final String getContent() {
        return this.content;
    }

    public final kotlin.Pair getImage() {
        return this.image;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "ApiReply(status=" + this.label + ", content=" + this.content + ", image=" + this.image + ")";
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ApiReply)) {
            return false;
        }
        ApiReply apiReply = (ApiReply) obj;
        return this.label == apiReply.label && Intrinsics.areEqual(this.content, apiReply.content) && Intrinsics.areEqual(this.image, apiReply.image);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Folds status and content through d1.c_2.a, then adds the image hash, or 0 when there is
        // no image.
        int a = d1.c_2.a(Integer.hashCode(this.label) * 31, 31, this.content);
        kotlin.Pair replyImage = this.image;
        return a + (replyImage == null ? 0 : replyImage.hashCode());
    }
}
