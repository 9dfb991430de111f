/*
 * Immutable value holder for seven collections, with equality, hashing and text output built field
 * by field. equals and hashCode call into every field, so each field must be non-null.
 * alternateHomes is typed Object but always receives a Set from the constructor.
 */
package app.lorrevel.ui2;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Catalog {
    public final Set retained;
    public final LinkedHashSet controllable;
    public final LinkedHashSet forbidden;
    public final Set entries;
    public final Set settings;
    public final Set uninstallers;
    public final Object alternateHomes;

    public Catalog(Set retained, LinkedHashSet controllable, LinkedHashSet forbidden, Set entries, Set settings,
            Set uninstallers, Set alternateHomes) {
        this.retained = retained;
        this.controllable = controllable;
        this.forbidden = forbidden;
        this.entries = entries;
        this.settings = settings;
        this.uninstallers = uninstallers;
        this.alternateHomes = alternateHomes;
    }

    /**
     * Set equality ignores insertion order, so two catalogs holding the same elements in different
     * LinkedHashSet orders compare equal even though their toString output differs.
     */
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Catalog)) return false;
        Catalog that = (Catalog) other;
        if (!retained.equals(that.retained)) return false;
        if (!controllable.equals(that.controllable)) return false;
        if (!forbidden.equals(that.forbidden)) return false;
        if (!entries.equals(that.entries)) return false;
        if (!settings.equals(that.settings)) return false;
        if (!uninstallers.equals(that.uninstallers)) return false;
        return alternateHomes.equals(that.alternateHomes);
    }

    /**
     * Folds each field's hash in declaration order with multiplier 31, as ((retained*31 +
     * controllable)*31 + forbidden) and so on, so the same sets placed in different fields usually
     * give a different hash.
     */
    public final int hashCode() {
        int result = retained.hashCode();
        result = 31 * result + controllable.hashCode();
        result = 31 * result + forbidden.hashCode();
        result = 31 * result + entries.hashCode();
        result = 31 * result + settings.hashCode();
        result = 31 * result + uninstallers.hashCode();
        result = 31 * result + alternateHomes.hashCode();
        return result;
    }

    public final String toString() {
        String sb = "Catalog(retained=" + retained
                + ", controllable=" + controllable
                + ", forbidden=" + forbidden
                + ", entries=" + entries
                + ", settings=" + settings
                + ", uninstallers=" + uninstallers
                + ", alternateHomes=" + alternateHomes + ")";
        return sb;
    }
}
