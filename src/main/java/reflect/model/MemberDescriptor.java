/*
 * Adds Kotlin function modifier flags to an Invocable member.
 */
package reflect.model;

public interface MemberDescriptor extends Invocable, kotlin.Function {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
