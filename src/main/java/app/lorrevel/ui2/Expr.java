package app.lorrevel.ui2;

/**
 * Marker interface of the expression nodes (literals, variables, calls, operators) that the
 * evaluator reads.
 */
public interface Expr {
}
