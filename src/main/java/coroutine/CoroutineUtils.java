/*
 * Starts coroutines through the kotlinx cancellable resume path, resuming the intercepted
 * coroutine with Unit. If anything is thrown while starting, the throwable is delivered as a
 * failure to the given continuation and then rethrown to the caller. startCoroutineWithCallback
 * first creates the coroutine from a receiver block, with continuationOnException as its
 * completion.
 */
package coroutine;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineUtils {
    private static final void resumeWithException(Continuation continuation, Throwable e) {
        continuation.resumeWith(ResultKt.createFailure(e));
        // The failure reaches the continuation first, and the same throwable still propagates. The
        // RuntimeException return type lets this be written as a throw.
        throw sneakyThrow(e);
    }

    public static final void startCoroutineSafely(Continuation coroutine, Continuation continuationOnException) {
        try {
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(coroutine), Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithException(continuationOnException, e);
        }
    }

    public static final void startCoroutineWithCallback(Function2 block, Object receiver, Continuation continuationOnException, Function1 callback) {
        try {
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, continuationOnException)), Unit.INSTANCE, callback);
        } catch (Throwable e) {
            resumeWithException(continuationOnException, e);
        }
    }

    public static void startCoroutineWithCallback$default(Function2 block, Object receiver, Continuation continuationOnException, Function1 callback, int mask, Object handler) {
        // Bit 4 of mask means callback was not supplied, so it becomes null. For example, mask 4
        // drops a passed callback and mask 0 keeps it.
        if ((mask & 4) != 0) {
            callback = null;
        }
        startCoroutineWithCallback(block, receiver, continuationOnException, callback);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
