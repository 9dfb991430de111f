/*
 * Pairs an optional local BankMark with an optional cloud one, with equality, hashing and text
 * form written out by hand.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class PrivateBankPendingRow {
   public final BankMark cloud;
   public final BankMark local;

   /**
    * The first argument is the local mark and the second the cloud mark, the reverse of the order
    * the fields are declared in.
    */
   public PrivateBankPendingRow(BankMark bankMark, BankMark bankMark2) {
      this.local = bankMark;
      this.cloud = bankMark2;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof PrivateBankPendingRow)) {
         return false;
      }
      PrivateBankPendingRow pendingRow = (PrivateBankPendingRow) obj;
      // areEqual uses each mark's own equals and treats two nulls as equal, unlike a plain
      // reference comparison.
      if (!Intrinsics.areEqual(this.local, pendingRow.local)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.cloud, pendingRow.cloud)) {
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      BankMark bankMark = this.local;
      // A null mark hashes as 0; for example, a null local and a cloud hash of 7 give 0 * 31 + 7 =
      // 7.
      int i2 = (bankMark == null ? 0 : bankMark.hashCode()) * 31;
      BankMark bankMark2 = this.cloud;
      return i2 + (bankMark2 != null ? bankMark2.hashCode() : 0);
   }

   @Override
   public final String toString() {
      return "PrivateBankPendingRow(local=" + this.local + ", cloud=" + this.cloud + ")";
   }
}
