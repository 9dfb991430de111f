package quiz

/* The AI classes under the names AppUtils imports them by. */
typealias ModelReply = app.lorrevel.ui2.AiMathTurn
typealias ToolCall = app.lorrevel.ui2.AiMathCall
typealias ChunkCallback = app.lorrevel.ui2.SyncStep
typealias AiSettingsStore = app.lorrevel.ui2.AiSettingsStore
