package reflect.model;

/**
 * Callable member that also exposes external, infix, inline, operator and suspend flags.
 */
public interface MemberDescriptor extends Invocable, G5.c_2 {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
