package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.pelnolin.vpn.pelnolin_vpn.HourlyReminderReceiver

/**
 * Builds the reminder notification channel (Android 8+): m() makes it, b() hands it back, and
 * o, B, C and D each apply one setting of a high-priority reminder.
 */
object y {
    private lateinit var channel: NotificationChannel

    fun m() {
        channel = NotificationChannel(
            HourlyReminderReceiver.CHANNEL_ID,
            "Pelnolin VPN",
            NotificationManager.IMPORTANCE_HIGH
        )
    }

    fun b(): NotificationChannel = channel

    fun o(channel: NotificationChannel) = channel.enableLights(true)

    fun B(channel: NotificationChannel) {
        channel.lightColor = 0xFF2979FF.toInt() // Accent blue
    }

    fun C(channel: NotificationChannel) = channel.enableVibration(true)

    fun D(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
