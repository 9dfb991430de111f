package quiz;

/**
 * Collects the fragments of one streamed tool call (id, function name and arguments) until the
 * stream ends; AppUtils.parseStream then turns it into an AiMathCall.
 */
public final class ToolCallBuilder {
    public final StringBuilder id = new StringBuilder();
    public final StringBuilder name = new StringBuilder();
    public final StringBuilder arguments = new StringBuilder();
}
