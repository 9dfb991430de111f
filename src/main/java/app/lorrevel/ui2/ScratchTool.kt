package app.lorrevel.ui2

/** The scratchpad's drawing tool: free pen, eraser, or a line from press to release. */
enum class ScratchTool {
    PEN,
    ERASER,
    LINE,
}
