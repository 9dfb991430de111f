/*
 * Immutable description of an app entry: display name, colour, glyph id and whether it is allowed.
 * Two entries are equal only when all four fields match, and the hash mixes the same four fields
 * in the same order with multiplier 31.
 */
package app.lorrevel.ui2;

public final class AppInfo {
    public final String name;
    public final int color;
    public final int glyph;
    public final boolean allowed;

    public AppInfo(String str, int i, int i2, boolean z) {
        this.name = str;
        this.color = i;
        this.glyph = i2;
        this.allowed = z;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AppInfo) {
                AppInfo appInfo = (AppInfo) obj;
                if (this.name.equals(appInfo.name) && this.color == appInfo.color && this.glyph == appInfo.glyph && this.allowed == appInfo.allowed) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // This works out to ((name*31 + color)*31 + glyph)*31 + allowed, where each term is that
        // field's own hash.
        return Boolean.hashCode(this.allowed) + ((Integer.hashCode(this.glyph) + ((Integer.hashCode(this.color) + (this.name.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        // The text form starts with "App(" rather than the class name.
        StringBuilder sb = new StringBuilder("App(name=");
        sb.append(this.name);
        sb.append(", color=");
        sb.append(this.color);
        sb.append(", glyph=");
        sb.append(this.glyph);
        sb.append(", allowed=");
        sb.append(this.allowed);
        sb.append(")");
        return sb.toString();
    }
}
