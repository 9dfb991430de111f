package app.state

import android.graphics.Typeface

/**
 * androidx.core's FontRequestWorker.TypefaceResult, which the library keeps package-private: the
 * loaded [typeface], or the [result] code of why there is none (0 means success).
 */
class TypefaceResult(@JvmField val typeface: Typeface?, @JvmField val result: Int)
