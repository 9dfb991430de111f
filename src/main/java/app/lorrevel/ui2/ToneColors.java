/*
 * Pairs a foreground and a background color int as a value compared and hashed on both.
 */
package app.lorrevel.ui2;

public final class ToneColors {
    public final int fg;
    public final int bg;

    public ToneColors(int fg, int bg) {
        this.fg = fg;
        this.bg = bg;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof ToneColors) && this.fg == ((ToneColors) obj).fg && this.bg == ((ToneColors) obj).bg;
    }

    @Override
    public int hashCode() {
        // The hash is bg plus 31 times fg, so fg 1 and bg 2 give 33.
        return Integer.hashCode(this.bg) + (Integer.hashCode(this.fg) * 31);
    }

    @Override
    public String toString() {
        return "Tone(fg=" + this.fg + ", bg=" + this.bg + ")";
    }
}
