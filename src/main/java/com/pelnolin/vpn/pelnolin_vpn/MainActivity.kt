package com.pelnolin.vpn.pelnolin_vpn

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing else starts the hourly cycle after a fresh install.
        scheduleNextReminder(this)
    }

    companion object {
        private const val HOUR_MS = 60 * 60 * 1000L

        /** Arms the next reminder an hour ahead; the fixed request code replaces any pending one. */
        fun scheduleNextReminder(context: Context) {
            val intent = Intent(context, HourlyReminderReceiver::class.java)
                .setAction(HourlyReminderReceiver.ACTION_REMINDER)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                100,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HOUR_MS, pendingIntent)
        }
    }
}
