/*
 * A coroutine context that carries a Throwable in cause and forwards every CoroutineContext
 * operation to the wrapped delegate. Lookups see only the delegate's elements. plus and minusKey
 * return the delegate's result as is, without wrapping it again, so cause is not part of the
 * context they return.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ExceptionContext implements CoroutineContext {
    public final Throwable cause;
    private final CoroutineContext delegate;

    public ExceptionContext(Throwable cause, CoroutineContext delegate) {
        this.cause = cause;
        this.delegate = delegate;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return this.delegate.minusKey(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return this.delegate.fold(initial, operation);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return this.delegate.plus(context);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return this.delegate.get(key);
    }
}
