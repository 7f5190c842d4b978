package app.flow;

import app.flow.owner.FlowOwner;

import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowUtil {
    public static final void rethrowIfNotOwner(AbortFlowException rethrowIfNotOwner, FlowOwner owner) {
        // Compared by reference: the abort is swallowed only when its b field is this exact owner.
        if (rethrowIfNotOwner.b != owner) {
            throw rethrowIfNotOwner;
        }
    }
}
