package app.lorrevel.ui2;

import kotlin.Pair;

/**
 * The outcome of one routed API request: a status with JSON text, or image bytes with their
 * content type.
 */
public final class DispatchReply {
    public final int status;
    public final String content;
    public final Pair image;

    /**
     * The last argument is the default-argument mask of the call sites; both values are always
     * passed, so it changes nothing.
     */
    public DispatchReply(int status, String content, Pair image, int mask) {
        this.status = status;
        this.content = content;
        this.image = image;
    }

    public final String getContent() {
        return content;
    }

    public final Pair getImage() {
        return image;
    }
}
