package app.flow;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowUtil {
    public static final void rethrowIfNotOwner(AbortFlowException exception, FlowCollector owner) {
        // Compared by reference: the abort is swallowed only when its owner field is this exact owner.
        if (exception.owner != owner) {
            throw exception;
        }
    }
}
