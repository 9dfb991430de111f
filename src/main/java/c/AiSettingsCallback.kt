package c

/** The AI-provider checker under the name the Kotlin callers of this package import. */
typealias AiSettingsCallback = app.lorrevel.ui2.AiSettingsCallback
