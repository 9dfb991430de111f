/*
 * Wraps a list of attempts as a value: equality and hash code both come from the list alone, and
 * toString prints the list inside Group(...).
 */
package app.lorrevel.ui2;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class AttemptGroup {
   public final List attempts;

   public AttemptGroup(List attempts) {
      this.attempts = attempts;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AttemptGroup)) {
         return false;
      } else {
         AttemptGroup group = (AttemptGroup)other;
         // Two groups are equal when Intrinsics.areEqual finds their lists equal, so groups
         // holding matching contents compare equal.
         return !Intrinsics.areEqual(this.attempts, group.attempts) ? false : true;
      }
   }

   @Override
   public final int hashCode() {
      return this.attempts.hashCode();
   }

   @Override
   public final String toString() {
      return "Group(attempts=" + this.attempts + ")";
   }
}
