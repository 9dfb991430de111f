package app.lorrevel.ui2

import java.io.File

/*
 * The names the AI settings screen and the study reports read for members the gate store and the
 * image cache hold under other names.
 */

/** The gate store of a parent screen, which keeps the study-analysis switch. */
internal val GateActivityBase.practiceState: LorreVel
    get() = session

/** The "AI学情分析" switch. */
internal fun LorreVel.isAnalysisEnabled(): Boolean = isStudyAnalysisEnabled()

/** Study reports run only while study analysis is on. */
internal fun LorreVel.isLorreVelEnabled(): Boolean = isStudyAnalysisEnabled()

internal fun ImageCache.imageFile(ref: String): File = fileFor(ref)

/** The provider key, as the AI settings screen names it. */
internal val AiProviderConfig.apiKey: String
    get() = key
