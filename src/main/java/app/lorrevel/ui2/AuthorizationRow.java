/*
 * Immutable value describing one authorization row: a title, a status text, a ready flag, a hint
 * and an optional PermissionKind. Equality, hashing and the text form all cover these five fields.
 * The copy helper rebuilds a row, using a bitmask to choose which fields keep their old values.
 * The four-argument constructor fills in a default hint and no permission.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

import d1.HashUtils;

public final class AuthorizationRow {
    public final String hint;
    public final PermissionKind permission;
    public final boolean ready;
    public final String status;
    public final String title;

    public AuthorizationRow(String str, String str2, boolean z, String str3, PermissionKind huaweiPopupKind) {
        // Only title and hint are checked for null here; status is checked only on the copy path.
        Intrinsics.checkNotNullParameter(str, "title");
        Intrinsics.checkNotNullParameter(str3, "hint");
        this.title = str;
        this.status = str2;
        this.ready = z;
        this.hint = str3;
        this.permission = huaweiPopupKind;
    }

    /**
     * Bit 2 keeps status, bit 4 keeps ready, bit 8 keeps hint and bit 16 keeps permission; title
     * always comes from the source row. For example, mask 6 with a new hint and permission keeps
     * the old status and ready and takes the new hint and permission.
     */
    public static AuthorizationRow copy$default(AuthorizationRow authorizationRow, String str, boolean z, String str2, PermissionKind huaweiPopupKind, int i) {
        String str3 = authorizationRow.title;
        if ((i & 2) != 0) {
            str = authorizationRow.status;
        }
        if ((i & 4) != 0) {
            z = authorizationRow.ready;
        }
        if ((i & 8) != 0) {
            str2 = authorizationRow.hint;
        }
        if ((i & 16) != 0) {
            huaweiPopupKind = authorizationRow.permission;
        }
        Intrinsics.checkNotNullParameter(str3, "title");
        Intrinsics.checkNotNullParameter(str, "status");
        Intrinsics.checkNotNullParameter(str2, "hint");
        return new AuthorizationRow(str3, str, z, str2, huaweiPopupKind);
    }

    /**
     * A row without a permission counts as granted; otherwise the result is that permission's
     * getRequired().
     */
    public final boolean isGranted() {
        PermissionKind huaweiPopupKind = this.permission;
        if (huaweiPopupKind != null) {
            return huaweiPopupKind.getRequired();
        }
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthorizationRow)) {
            return false;
        }
        AuthorizationRow authorizationRow = (AuthorizationRow) obj;
        // Title, status and hint compare by value, while permission compares by reference.
        if (!Intrinsics.areEqual(this.title, authorizationRow.title) || !Intrinsics.areEqual(this.status, authorizationRow.status) || this.ready != authorizationRow.ready || !Intrinsics.areEqual(this.hint, authorizationRow.hint) || this.permission != authorizationRow.permission) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines title, status, ready and hint in that order through HashUtils with factor 31,
        // then adds the permission's hash, or 0 when there is none.
        int result = HashUtils.addString(HashUtils.addBoolean(HashUtils.addString(this.title.hashCode() * 31, 31, this.status), 31, this.ready), 31, this.hint);
        PermissionKind huaweiPopupKind = this.permission;
        return result + (huaweiPopupKind == null ? 0 : huaweiPopupKind.hashCode());
    }

    @Override
    public final String toString() {
        return "AuthorizationRow(title=" + this.title + ", status=" + this.status + ", ready=" + this.ready + ", hint=" + this.hint + ", permission=" + this.permission
                + ")";
    }

    // Flag 4 forces ready to false; flag 8 selects an empty hint instead of the default one.
    public AuthorizationRow(int i, String str, String str2, boolean z) {
        // Permission is always null on this path. Without either flag, the given ready value and
        // the fixed default hint are used.
        this(str, str2, (i & 4) != 0 ? false : z, (i & 8) != 0 ? "" : "需要通过AI软件在电脑上协助开启。", null);
    }
}
