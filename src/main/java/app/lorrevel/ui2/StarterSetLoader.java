/*
 * Acts as a Function0 whose work is chosen by kind. Kind 0 calls ToastHelper.dismissCurrent only
 * when ToastHelper.contextRef still points to this context, and returns Unit; any other kind opens
 * the asset starter-sets.png, reads it with i0.k_2.c0 and returns the resulting byte array.
 */
package app.lorrevel.ui2;

import android.content.Context;

import java.io.InputStream;
import java.lang.ref.Reference;
import kotlin.jvm.internal.Intrinsics;

public final class StarterSetLoader implements kotlin.jvm.functions.Function0 {
   public final int kind;
   public final Context context;

   public StarterSetLoader(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object invoke() {
      try {
         switch (this.kind) {
            case 0:
               // Clears only when the stored context is still this one.
               Reference contextRef = ToastHelper.contextRef;
               Context current;
               // A missing reference is treated like a cleared one: current becomes null.
               if (contextRef != null) {
                  current = (Context)contextRef.get();
               } else {
                  current = null;
               }

               if (current == this.context) {
                  ToastHelper.dismissCurrent();
               }

               return kotlin.Unit.INSTANCE;
            default:
               InputStream stream = this.context.getAssets().open("starter-sets.png");

               byte[] bytes;
               // i0.k_2.p receives the stream with the thrown error on failure and with null on
               // success, and the error still propagates after that call.
               try {
                  Intrinsics.checkNotNull(stream);
                  bytes = i0.k_2.c0(stream);
               } catch (Throwable e) {
                  try {
                     throw e;
                  } finally {
                     i0.k_2.p(stream, e);
                  }
               }

               i0.k_2.p(stream, null);
               return bytes;
         }
      } catch (Throwable thrown) {
         // Anything thrown, including the checked exception from opening the asset, leaves invoke
         // through rethrow without being wrapped.
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
