package coroutine;

import G5.j_2;
import G5.k_2;

import J5.b_2;

import kotlin.Unit;
import kotlin.coroutines.d_2;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineUtils {
    /**
     * Hands e to the continuation, then rethrows e unchanged. The outer throw is never reached; it
     * only ends the method for the compiler.
     */
    private static final void resumeWithException(d_2 continuation, Throwable e) {
        continuation.resumeWith(j_2.b(k_2.a(e)));
        throw sneakyThrow(e);
    }

    /**
     * Any throwable from starting the coroutine goes to continuationOnException and is then
     * rethrown.
     */
    public static final void startCoroutineSafely(d_2 coroutine, d_2 continuationOnException) {
        try {
            c6.j_2.c(b_2.b(coroutine), j_2.b(Unit.a), null, 2, null);
        } catch (Throwable e) {
            resumeWithException(continuationOnException, e);
        }
    }

    public static final void startCoroutineWithCallback(Function2 block, Object receiver, d_2 continuationOnException, Function1 callback) {
        try {
            c6.j_2.b(b_2.b(b_2.a(block, receiver, continuationOnException)), j_2.b(Unit.a), callback);
        } catch (Throwable e) {
            resumeWithException(continuationOnException, e);
        }
    }

    public static void startCoroutineWithCallback$default(Function2 block, Object receiver, d_2 continuationOnException, Function1 callback, int mask, Object handler) {
        // Bit 4 of mask marks the callback as omitted, so null is passed instead.
        if ((mask & 4) != 0) {
            callback = null;
        }
        startCoroutineWithCallback(block, receiver, continuationOnException, callback);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast never fails at runtime and lets checked exceptions pass
        // through undeclared.
        throw (T) thrown;
    }
}
