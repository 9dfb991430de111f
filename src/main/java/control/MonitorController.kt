package control

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.lorrevel.ui2.BlockReason
import app.lorrevel.ui2.GateState
import cn.zilvbaoapp.android.R

/** The monitor's status notification (id 1001, the foreground notification). */
class MonitorController(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    init {
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL, "自律宝守护", NotificationManager.IMPORTANCE_LOW)
        )
    }

    fun build(state: GateState?): Notification {
        val text = when (state?.reason) {
            null, BlockReason.NONE -> "正在守护"
            BlockReason.QUIZ -> "答题后可继续使用"
            BlockReason.DAILY_LIMIT -> "今日可用时间已用完"
            BlockReason.SCHEDULE -> "当前不在可用时段"
            else -> "休息中"
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        val content = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.qg_ic_lock)
            .setContentTitle("自律宝")
            .setContentText(text)
            .setContentIntent(content)
            .setOngoing(true)
            .build()
    }

    fun post(state: GateState?) {
        manager?.notify(NOTIFICATION_ID, build(state))
    }

    companion object {
        const val CHANNEL = "monitor"
        const val NOTIFICATION_ID = 1001
    }
}
