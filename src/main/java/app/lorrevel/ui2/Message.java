/*
 * Marker carrying a single text, with equality and hash taken from that text alone.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class Message implements app.lorrevel.ui2.Marker {
    public final String text;

    public Message(String str) {
        this.text = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Two messages with the same text are equal whatever their identity.
            return (obj instanceof Message) && Intrinsics.areEqual(this.text, ((Message) obj).text);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public final String toString() {
        return d1.c_2.e("Message(text=", this.text, ")");
    }
}
