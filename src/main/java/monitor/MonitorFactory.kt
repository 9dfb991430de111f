/*
 * Supplies one dependency of the monitor service, chosen by type. Type 0 hands a UsageSyncLambda
 * and the service scope to z1.y.l and returns Unit. Types 1 to 3 fetch a usage tracker and build a
 * controller and a quota calculator, 4 builds a ForegroundFilter, and any other value returns the
 * application's repository.
 */
package monitor

import android.provider.Settings

import app.velbetra.android.MainApplication
import app.velbetra.android.service.MonitorService

import control.MonitorController

import app.lorrevel.ui2.QuotaCalculator
import app.usage.UsageTracker

import tracking.ForegroundFilter

/**
 * Builds the monitor component selected by [type].
 */
class MonitorFactory(
    val service: MonitorService,
    val type: Int
) : () -> Any? {

    override fun invoke(): Any? {
        val b = service
        return when (type) {
            0 -> {
                z1.y.l(b.scope, null, null, UsageSyncLambda(b, null, 4), 3)
                Unit
            }

            1 -> {
                UsageTracker.getInstance(b)
            }

            2 -> {
                MonitorController(b)
            }

            3 -> {
                QuotaCalculator(b, b.settings())
            }

            4 -> {
                // The setting can be missing. inputMethodPackage is then null and reaches e0 as
                // null, next to the system UI package name.
                val currentInputMethod = Settings.Secure.getString(
                    b.contentResolver,
                    "default_input_method"
                )
                val inputMethodPackage =
                    currentInputMethod?.let { y1.i_2.A0(it, '/') }
                ForegroundFilter(
                    b,
                    d1.b0_2.e0("com.android.systemui", inputMethodPackage)
                )
            }

            else -> {
                (b.applicationContext as MainApplication).repository
            }
        }
    }
}
