package app.lorrevel.ui2

/** The AI client and its other roles (secure store, media muter, catalog cache) under the name Kotlin callers use. */
typealias AiSessionStore = AiClient
