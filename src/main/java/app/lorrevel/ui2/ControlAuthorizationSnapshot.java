/*
 * Splits a list of AuthorizationRow values by isGranted into requiredRows and recommendedRows. It
 * then works out whether every required row is ready and builds a summary string of ready counts.
 * The constructor computes all derived fields once from rows, and equals, hashCode and toString
 * use only the three constructor arguments.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import a.a_2;
import device.admin.ProtectionSnapshot;
import kotlin.jvm.internal.Intrinsics;

public final class ControlAuthorizationSnapshot {
    public final List rows;
    public final ProtectionSnapshot protection;
    public final String message;
    public final ArrayList requiredRows = new ArrayList();
    public final ArrayList recommendedRows = new ArrayList();
    public final boolean requiredDone;
    public final String summary;

    public ControlAuthorizationSnapshot(List list, ProtectionSnapshot protectionSnapshot, String str) {
        this.rows = list;
        this.protection = protectionSnapshot;
        this.message = str;
        // Rows whose isGranted returns true go to requiredRows, keeping the input order.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (((AuthorizationRow) next).isGranted()) {
                this.requiredRows.add(next);
            }
        }
        Iterator it2 = this.rows.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            AuthorizationRow authorizationRow = (AuthorizationRow) next;
            // recommendedRows keeps the remaining rows, in their original order.
            if (!authorizationRow.isGranted()) {
                this.recommendedRows.add(next);
            }
        }
        ArrayList arrayList = this.requiredRows;
        // Starts true, so an empty requiredRows counts as done; the first required row that is not
        // ready makes it false and ends the scan.
        boolean z = true;
        if (arrayList != null && !arrayList.isEmpty()) {
            for (Object obj : arrayList) {
                if (!((AuthorizationRow) obj).ready) {
                    z = false;
                    break;
                }
            }
        }
        this.requiredDone = z;
        // i counts the ready rows among requiredRows and stays 0 when that list is empty.
        int i = 0;
        if (arrayList != null && !arrayList.isEmpty()) {
            Iterator it3 = arrayList.iterator();
            int i2 = 0;
            while (it3.hasNext()) {
                Object next = it3.next();
                if (((AuthorizationRow) next).ready && (i2 = i2 + 1) < 0) {
                    a_2.T();
                    throw null;
                }
            }
            i = i2;
        }
        int size = this.requiredRows.size();
        ArrayList arrayList2 = this.recommendedRows;
        int i3 = 0;
        if (arrayList2 != null && !arrayList2.isEmpty()) {
            Iterator it4 = arrayList2.iterator();
            while (it4.hasNext()) {
                Object next2 = it4.next();
                if (((AuthorizationRow) next2).ready && (i3 = i3 + 1) < 0) {
                    a_2.T();
                    throw null;
                }
            }
        }
        // The summary shows ready over total for requiredRows and then for recommendedRows; for
        // example, three granted rows with two ready and two other rows with one ready give 2/3
        // and 1/2.
        this.summary = "\u5fc5\u9700 " + i + "/" + size + " \u00b7 \u5efa\u8bae " + i3 + "/" + this.recommendedRows.size();
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ControlAuthorizationSnapshot)) {
            return false;
        }
        ControlAuthorizationSnapshot controlAuthorizationSnapshot = (ControlAuthorizationSnapshot) obj;
        if (!Intrinsics.areEqual(this.rows, controlAuthorizationSnapshot.rows)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.protection, controlAuthorizationSnapshot.protection)) {
            return false;
        }
        return Intrinsics.areEqual(this.message, controlAuthorizationSnapshot.message);
    }

    public final int hashCode() {
        // message is the only field allowed to be null in the hash; rows and protection must be
        // non-null.
        int hash = this.rows.hashCode() * 31;
        int hash2 = (this.protection.hashCode() + hash) * 31;
        String str = this.message;
        return hash2 + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        return "ControlAuthorizationSnapshot(rows=" + this.rows + ", protection=" + this.protection + ", message=" + this.message + ")";
    }
}
