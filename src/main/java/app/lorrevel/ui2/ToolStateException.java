package app.lorrevel.ui2;

/**
 * Thrown when the provider rejects the calculate_math tool; askWithMathTool then asks again
 * without tools.
 */
public final class ToolStateException extends IllegalStateException {
}
