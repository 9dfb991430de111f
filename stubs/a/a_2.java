package a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.LifecycleOwner;
import java.util.List;
import java.util.Set;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for outside code: the short name of a class merged from Kotlin's ResultKt,
 * CollectionsKt, SetsKt, ComparisonsKt and CoroutineContext.plus, androidx.appcompat's
 * AppCompatResources and androidx.activity's OnBackPressedDispatcherKt. Each method hands on to
 * the real one.
 */
public class a_2 {
    public static <T> List<T> A(T element) {
        return CollectionsKt.listOfNotNull(element);
    }

    public static CoroutineContext G(CoroutineContext context, CoroutineContext other) {
        return context.plus(other);
    }

    public static <T> Set<T> O(T element) {
        return SetsKt.setOf(element);
    }

    public static void T() {
        CollectionsKt.throwIndexOverflow();
    }

    public static void U() {
        CollectionsKt.throwCountOverflow();
    }

    public static void V(Object result) {
        ResultKt.throwOnFailure(result);
    }

    // addCallback$default: enabled = true folded in.
    public static OnBackPressedCallback b(OnBackPressedDispatcher dispatcher, LifecycleOwner owner,
            Function1<? super OnBackPressedCallback, Unit> onBackPressed) {
        return OnBackPressedDispatcherKt.addCallback(dispatcher, owner, true, onBackPressed);
    }

    public static <T extends Comparable<?>> int g(T a, T b) {
        return ComparisonsKt.compareValues(a, b);
    }

    // Result.Failure is Serializable, so a caller may keep it in a Serializable or an Object.
    public static java.io.Serializable k(Throwable exception) {
        return (java.io.Serializable) ResultKt.createFailure(exception);
    }

    public static Drawable p(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }

    public static <T> int r(List<? extends T> list) {
        return CollectionsKt.getLastIndex(list);
    }

    public static <T> List<T> y(T element) {
        return CollectionsKt.listOf(element);
    }

    public static <T> List<T> z(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
