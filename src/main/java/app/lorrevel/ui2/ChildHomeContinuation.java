/*
 * Runs one of ten background jobs for ChildHomeActivity as a Kotlin suspend lambda, with caseIndex
 * choosing the job. The coroutine runtime calls invoke, which uses create to make a fresh instance
 * with the same activity and caseIndex and runs its invokeSuspend. No job suspends. The jobs touch
 * the activity's session state and child session: applying a restriction, refreshing the parent
 * account session, building the app list, initialising state, and building and applying a gate
 * status.
 */
package app.lorrevel.ui2;

import android.os.SystemClock;

import app.velbetra.android.lorrevel.ChildHomeActivity;

public final class ChildHomeContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   // Selects which of the merged coroutine bodies this instance runs.
   public final int caseIndex;
   public final ChildHomeActivity activity;

   public ChildHomeContinuation(ChildHomeActivity activity, kotlin.coroutines.Continuation continuation, int i) {
      super(2, continuation);
      this.caseIndex = i;
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object obj, Object obj2) {
      // Cases 4 and 8 discard what invokeSuspend returns and give Unit; every other case returns
      // invokeSuspend's result directly.
      switch (this.caseIndex) {
         case 0:
            return ((ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 1:
            return ((ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 2:
            return ((ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 3:
            return ((ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 4:
            ChildHomeContinuation continuation = (ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2);
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
            continuation.invokeSuspend(unit);
            return unit;
         case 5:
            return ((ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 6:
            return ((ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 7:
            return ((ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 8:
            ChildHomeContinuation continuation2 = (ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2);
            kotlin.Unit unit2 = kotlin.Unit.INSTANCE;
            continuation2.invokeSuspend(unit2);
            return unit2;
         default:
            return ((ChildHomeContinuation) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
      }
   }

   @Override
   public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
      // The copy keeps caseIndex, so the job chosen at construction survives; any index outside 0
      // to 8 becomes 9, which invokeSuspend handles in its default branch.
      switch (this.caseIndex) {
         case 0:
            return new ChildHomeContinuation(this.activity, continuation, 0);
         case 1:
            return new ChildHomeContinuation(this.activity, continuation, 1);
         case 2:
            return new ChildHomeContinuation(this.activity, continuation, 2);
         case 3:
            return new ChildHomeContinuation(this.activity, continuation, 3);
         case 4:
            return new ChildHomeContinuation(this.activity, continuation, 4);
         case 5:
            return new ChildHomeContinuation(this.activity, continuation, 5);
         case 6:
            return new ChildHomeContinuation(this.activity, continuation, 6);
         case 7:
            return new ChildHomeContinuation(this.activity, continuation, 7);
         case 8:
            return new ChildHomeContinuation(this.activity, continuation, 8);
         default:
            return new ChildHomeContinuation(this.activity, continuation, 9);
      }
   }

   @Override
   public final Object invokeSuspend(Object obj) {
      switch (this.caseIndex) {
         case 0:
            // Each branch first hands its input to a.a_2.V before doing its own work.
            a.a_2.V(obj);
            ChildHomeActivity activity = this.activity;
            ChildModeController controller = activity.getSessionState2();
            // Locking on the controller keeps applyRestriction from overlapping with other code
            // that synchronises on the same controller instance.
            synchronized (controller) {
               return controller.applyRestriction(null, new DataLoader(0));
            }
         case 1:
            a.a_2.V(obj);
            ChildHomeActivity activity2 = this.activity;
            ParentAccountManager manager = activity2.getChildSession();
            manager.getClass();
            // Returns the Pair that withFreshSession produces when run with an AccountAction built
            // with this manager and 2.
            return (kotlin.Pair) manager.withFreshSession(new AccountAction(manager, 2));
         case 2:
            a.a_2.V(obj);
            ChildHomeActivity activity3 = this.activity;
            ParentAccountManager manager2 = activity3.getChildSession();
            boolean result;
            // The result stays true when the service is not configured, no session is stored, or
            // the profile is still fresh; only a refresh held back by the backoff yields false.
            synchronized (manager2.sessionLock) {
               boolean configured = manager2.isServiceConfigured();
               result = true;
               if (configured && manager2.hasStoredSession()) {
                  long now = SystemClock.elapsedRealtime();
                  // refresh a stale profile, but not more often than every ten seconds
                  if (now - manager2.profileFetchedAt >= 300000L) {
                     if (now - manager2.refreshBackoff < 10000L) {
                        result = false;
                     } else {
                        try {
                           kotlin.Pair bubble = (kotlin.Pair) manager2.withFreshSession(new AccountAction(manager2, 2));
                        } finally {
                           // Recording the attempt time in finally starts the ten-second wait even
                           // when withFreshSession throws; that exception still leaves the job.
                           manager2.refreshBackoff = SystemClock.elapsedRealtime();
                        }
                     }
                  }
               }
            }
            return result;
         case 3:
            a.a_2.V(obj);
            // Cases 3 and 5 run the same app-list build.
            return ChildHomeActivity.buildAppList(this.activity);
         case 4:
            a.a_2.V(obj);
            this.activity.getSessionState2().initializeState();
            return kotlin.Unit.INSTANCE;
         case 5:
            a.a_2.V(obj);
            return ChildHomeActivity.buildAppList(this.activity);
         case 6:
            a.a_2.V(obj);
            LorreVelHelper helper = LorreVelHelper.sharedInstance;
            ChildHomeActivity activity4 = this.activity;
            GateState status = helper.buildStatus(activity4);
            // Case 6 applies the gate but returns the status whatever applyGate reports; case 7
            // only builds the status.
            activity4.getSessionState2().applyGate(status);
            return status;
         case 7:
            a.a_2.V(obj);
            LorreVelHelper helper2 = LorreVelHelper.sharedInstance;
            ChildHomeActivity activity5 = this.activity;
            return helper2.buildStatus(activity5);
         case 8:
            a.a_2.V(obj);
            ChildHomeActivity activity6 = this.activity;
            activity6.getSessionState2().initializeState();
            return kotlin.Unit.INSTANCE;
         default:
            a.a_2.V(obj);
            // Unlike case 6, a rejected gate is an error here: state is initialised, the status is
            // built and applied, and a false result from applyGate turns the session's status
            // message into an IllegalStateException.
            ChildHomeActivity activity7 = this.activity;
            activity7.getSessionState2().initializeState();
            GateState status2 = LorreVelHelper.sharedInstance.buildStatus(this.activity);
            if (this.activity.getSessionState2().applyGate(status2)) {
               return status2;
            }
            String message = this.activity.getSessionState2().getStatusMessage();
            throw new IllegalStateException(message.toString());
      }
   }
}
