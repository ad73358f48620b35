/*
 * Posts a rotating security or upgrade reminder notification each time an alarm broadcast arrives,
 * and re-arms the next alarm through MainActivity.scheduleNextReminder. onReceive reads the VPN
 * and PRO state from an in-memory flag and shared preferences, then either stays silent or hands
 * off to showBeautifulReminder. That method builds the notification channel, a launch
 * PendingIntent and the message. Messages come either from a fixed upgrade item or from a list
 * whose position is kept in the same preferences file. Boot and package-replaced broadcasts only
 * re-arm the schedule.
 */
package com.pelnolin.vpn.pelnolin_vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat

class HourlyReminderReceiver : BroadcastReceiver() {

    /**
     * Both branches reschedule first, so the chain of alarms continues even when no notification
     * is shown or a later step returns early.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        // Reschedule the next reminder to keep the hourly cycle going
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED && intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            // A null intent gives a null action, which differs from both system actions, so it
            // lands here and goes on to show a reminder.
            MainActivity.scheduleNextReminder(context)
        } else {
            // Reschedule after a reboot or an app update
            MainActivity.scheduleNextReminder(context)
            // Returning here means a reboot or an app update never posts a notification by itself.
            return
        }

        val prefs = context.getSharedPreferences("pelnolin_reminder_prefs", Context.MODE_PRIVATE)
        // The static flag starts as false in a new process, so the saved preference also counts as
        // connected when the flag was never set.
        val isVpnConnected = isVpnActive || prefs.getBoolean("is_vpn_connected", false)
        val isPro = prefs.getBoolean("is_pro_user", false)
        
        // 1. If user has Pelnolin PRO and VPN is already secured, do NOT send any reminders!
        if (isPro && isVpnConnected) {
            // Only the PRO and connected case is silent. A disconnected PRO user still gets the
            // rotating disconnected messages.
            return
        }

        // 2. Decide whether to show the PRO upgrade reminder (if VPN is connected without PRO)
        // or the standard offline security reminder (if VPN is disconnected)
        showBeautifulReminder(context, isVpnConnected)
    }

    /**
     * Holds the title, body and button label of one notification. All three strings are shown as
     * given.
     */
    data class ReminderItem(val title: String, val text: String, val actionText: String)

    companion object {
        const val CHANNEL_ID = "pelnolin_security_reminder_channel"
        /**
         * A fixed ID means each new reminder replaces the one still showing, rather than stacking.
         */
        const val NOTIFICATION_ID = 1008
        const val ACTION_REMINDER = "com.pelnolin.vpn.ACTION_HOURLY_REMINDER"

        /**
         * Volatile makes a write from one thread visible to later reads of the flag on another
         * thread.
         */
        @Volatile
        var isVpnActive: Boolean = false

        // Reminders for disconnected users
        val DISCONNECTED_REMINDERS = listOf(
            ReminderItem(
                title = "🛡️ Защитите ваш интернет · Pelnolin VPN",
                text = "Трафик в сети не зашифрован. Включите защищённый туннель в 1 клик для полной безопасности!",
                actionText = "⚡ ВКЛЮЧИТЬ ЗАЩИТУ"
            ),
            ReminderItem(
                title = "💎 Оформите PRO доступ со скидкой",
                text = "Сервер в Германии со скоростью 1 Гбит/с и YouTube в 4K без задержек. Всего от 66 ₽/мес!",
                actionText = "👑 ПОЛУЧИТЬ PRO"
            ),
            ReminderItem(
                title = "⚡ Скоростные сервера онлайн",
                text = "Германия и Албания доступны с минимальным пингом. Подключайтесь без задержек!",
                actionText = "🚀 ПОДКЛЮЧИТЬСЯ"
            ),
            ReminderItem(
                title = "🔒 Конфиденциальность в сети",
                text = "Pelnolin VPN надежно скрывает ваш IP и защищает личные данные от отслеживания.",
                actionText = "🛡️ ЗАЩИТИТЬ СЕТЬ"
            ),
            ReminderItem(
                title = "🌍 Свободный интернет без ограничений",
                text = "Все сайты, сервисы и соцсети открываются на максимальной скорости в одно касание.",
                actionText = "⚡ ОТКРЫТЬ PELNOLIN"
            ),
            ReminderItem(
                title = "💎 Моментальная выдача PRO",
                text = "Оплатите картой на сайте pelnolin и статус PRO сразу активируется на вашем устройстве!",
                actionText = "✨ ОФОРМИТЬ НА САЙТЕ"
            ),
            ReminderItem(
                title = "🚀 Видео в 4K без буферизации",
                text = "Оптимизированные VLESS-протоколы гарантируют высокую скорость и стабильность.",
                actionText = "⚡ ПОДКЛЮЧИТЬ VPN"
            )
        )

        // Reminder for connected users without PRO
        val PRO_UPGRADE_REMINDER = ReminderItem(
            title = "💎 Перейдите на Pelnolin PRO",
            text = "Вы используете бесплатный сервер. Подключите премиум-узел Германия (1 Гбит/с) для максимальной скорости!",
            actionText = "👑 ПОЛУЧИТЬ PRO"
        )

        /**
         * Shows the upgrade item when isProUpgradeMode is true; otherwise it shows the next
         * disconnected message and advances the stored rotation index.
         */
        fun showBeautifulReminder(context: Context, isProUpgradeMode: Boolean = false) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // Setup Notification Channel on Android 8.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreating a channel with an existing ID is allowed, so running this on every
                // call is harmless. On Android 8.0 and later, the importance set here, not
                // setPriority, governs how the notification is shown.
                val channel = NotificationChannel(CHANNEL_ID, "Pelnolin VPN", NotificationManager.IMPORTANCE_HIGH)
                channel.enableLights(true)
                channel.lightColor = 0xFF2979FF.toInt() // Accent blue
                channel.enableVibration(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }

            // Build Intent to relaunch the application when the notification is tapped
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            launchIntent?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // A tap on a disconnected reminder asks the app to connect, while a tap on the
                // upgrade reminder opens it without that request.
                putExtra("auto_connect", !isProUpgradeMode)
            }

            // Request code 101 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so the extras from
            // the latest reminder replace earlier ones.
            val contentPendingIntent = PendingIntent.getActivity(
                context,
                101,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val prefs = context.getSharedPreferences("pelnolin_reminder_prefs", Context.MODE_PRIVATE)
            val reminderItem = if (isProUpgradeMode) {
                PRO_UPGRADE_REMINDER
            } else {
                // Cycle through the disconnected messages
                val currentIndex = prefs.getInt("reminder_message_index", 0)
                // The modulo keeps a stored index in range if the list size changes. For example,
                // a stored 6 with 7 items shows item 6 and saves (6+1)%7 = 0, wrapping to the
                // first.
                val item = DISCONNECTED_REMINDERS[currentIndex % DISCONNECTED_REMINDERS.size]
                
                // Store next index
                prefs.edit()
                    .putInt("reminder_message_index", (currentIndex + 1) % DISCONNECTED_REMINDERS.size)
                    .apply()
                item
            }

            // Fetch launcher bitmap if possible
            val bitmap = try {
                // getIdentifier returns 0 when the resource is absent. A missing icon, a failed
                // decode or any exception leaves bitmap null, so no large icon is set.
                val iconResId = context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName)
                if (iconResId != 0) BitmapFactory.decodeResource(context.resources, iconResId) else null
            } catch (e: Exception) {
                null
            }

            val resId = context.resources.getIdentifier("ic_notification", "drawable", context.packageName)
            // Falls back to the launcher mipmap when no ic_notification drawable exists.
            val smallIconResId =
                if (resId != 0) resId else context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName)

            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIconResId)
                .setColor(0xFF2979FF.toInt()) // Accent blue
                .setContentTitle(reminderItem.title)
                .setContentText(reminderItem.text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(reminderItem.text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(contentPendingIntent)
                .addAction(smallIconResId, reminderItem.actionText, contentPendingIntent)

            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap)
            }

            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
        }
    }
}
