/*
 * A scope coroutine that ignores child cancellations of type ChildCancelledException. It returns
 * true for them without cancelling itself, and passes any other cause to cancelImpl, returning
 * that result.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.flow.internal.ChildCancelledException;
import kotlinx.coroutines.internal.ScopeCoroutine;

final class CancellationAwareCoroutine extends ScopeCoroutine {
    public CancellationAwareCoroutine(CoroutineContext context, Continuation continuation) {
        super(context, continuation);
    }

    @Override
    public boolean childCancelled(Throwable cancellationException) {
        if (cancellationException instanceof ChildCancelledException) {
            return true;
        }
        return cancelImpl$kotlinx_coroutines_core(cancellationException);
    }
}
