@file:JvmName("UsageSync")

package core

import android.content.Context
import app.lorrevel.ui2.UsageTracker
import app.velbetra.android.MainApplication

/** The process's analytics tracker (events and usage for the consented upload): MainApplication's serviceProvider. */
fun usageSync(context: Context): UsageTracker = (context.applicationContext as MainApplication).serviceProvider.value
