/*
 * Holds a Kotlin function reference to TimeWindow's label() in the LABEL singleton; invoking it
 * formats a window's start and end with Dialogs.formatTime and joins them with an en dash.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class MonitoringLabelRef extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
   public static final MonitoringLabelRef LABEL = new MonitoringLabelRef(1, TimeWindow.class, "label", "label()Ljava/lang/String;", 0);

   public MonitoringLabelRef(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object obj) {
      TimeWindow window = (TimeWindow) obj;
      // A null argument fails here, before any formatting.
      Intrinsics.checkNotNullParameter(window, "");
      TimeWindow timeWindow = TimeWindow.ALL_DAY;
      return Dialogs.formatTime(window.start) + "–" + Dialogs.formatTime(window.end);
   }
}
