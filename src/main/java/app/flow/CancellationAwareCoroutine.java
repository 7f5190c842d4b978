package app.flow;

import app.flow.base.CoroutineBase;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.flow.internal.ChildCancelledException;

final class CancellationAwareCoroutine extends CoroutineBase {
    public CancellationAwareCoroutine(CoroutineContext context, Continuation continuation) {
        super(context, continuation);
    }

    @Override
    public boolean handleCancellation(Throwable cancellationException) {
        // ChildCancelledException is reported as handled without cancelling this coroutine. Any
        // other cause cancels it.
        if (cancellationException instanceof ChildCancelledException) {
            return true;
        }
        return cancelWithCause(cancellationException);
    }
}
