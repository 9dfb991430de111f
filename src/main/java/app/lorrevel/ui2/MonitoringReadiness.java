/*
 * Pairs a SessionState with an optional GuardState, with equality, hashing and text form written
 * out by hand.
 */
package app.lorrevel.ui2;

public final class MonitoringReadiness {
   public final SessionState status;
   public final GuardState issue;

   public MonitoringReadiness(SessionState monitoringStatus, GuardState gateState) {
      this.status = monitoringStatus;
      this.issue = gateState;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof MonitoringReadiness)) {
         return false;
      }
      MonitoringReadiness monitoringReadiness = (MonitoringReadiness) obj;
      // Both fields are compared by reference, so two instances are equal only when they hold the
      // very same status and issue objects.
      if (this.status != monitoringReadiness.status || this.issue != monitoringReadiness.issue) {
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      // status has no null check here, so it must be non-null for hashing; a null issue hashes as
      // 0.
      int hashCode = this.status.hashCode() * 31;
      GuardState gateState = this.issue;
      return hashCode + (gateState == null ? 0 : gateState.hashCode());
   }

   @Override
   public final String toString() {
      return "MonitoringReadiness(status=" + this.status + ", issue=" + this.issue + ")";
   }
}
