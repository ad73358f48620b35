/*
 * Robolectric tests that drive HourlyReminderReceiver through its real alarm path. Launching
 * MainActivity arms the first alarm. Each test then sends that alarm's PendingIntent and idles the
 * main looper so the broadcast is delivered. It checks that exactly one alarm is re-armed an hour
 * ahead and which reminder, if any, was posted. The receiver's static isVpnActive flag and the
 * shared preferences file persist between runs, so they are reset before every test, and fireAlarm
 * relies on the alarm that setup arms.
 */
package com.pelnolin.vpn.pelnolin_vpn

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HourlyReminderReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("pelnolin_reminder_prefs", Context.MODE_PRIVATE)
    /**
     * The shadows are getters, so each read wraps the current system service.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)

    @Before
    fun startApp() {
        // Each test starts disconnected, with no saved index, pro flag or connection flag, so
        // nothing from an earlier test leaks into its expectations.
        HourlyReminderReceiver.isVpnActive = false
        prefs.edit().clear().commit()
        // Launch the app as the launcher does, which arms the first alarm.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }

    /** Lets the armed alarm go off; returns the reminder posted, if any. */
    private fun fireAlarm(): Notification? {
        // Clearing first means a notification left by an earlier firing can't pass as this one's.
        manager.cancelAll()
        // Sending the operation directly fires the alarm without advancing the clock.
        alarms.getNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Every firing, whatever it posts, must leave exactly one alarm armed.
        assertOneAlarmAnHourAhead()
        return notifications.getNotification(HourlyReminderReceiver.NOTIFICATION_ID)
    }

    private fun assertOneAlarmAnHourAhead() {
        val alarm = alarms.scheduledAlarms.single()
        val delay = alarm.triggerAtTime - System.currentTimeMillis()
        // The upper bound is a full hour; the ten-second slack covers time elapsed between
        // scheduling and this check.
        assertTrue(delay in 3_590_000..3_600_000)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(HourlyReminderReceiver::class.java.name, intent.component!!.className)
        assertEquals(HourlyReminderReceiver.ACTION_REMINDER, intent.action)
    }

    /**
     * The title is read back from the extras the builder stored.
     */
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun appStartArmsOneHourlyAlarm() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // This confirms the launcher entry point is MainActivity, the activity whose onCreate arms
        // the alarm.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertOneAlarmAnHourAhead()
        val alarm = alarms.scheduledAlarms.single()
        println("Hourly alarm armed for ${alarm.triggerAtTime}: ${shadowOf(alarm.operation).savedIntent}")

        // A reminder arriving while that alarm is still pending replaces it.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertOneAlarmAnHourAhead()
    }

    @Test
    fun vpnOffPostsRotatingDisconnectedReminder() {
        // Starting at 6, the reminder shown is entry 6 and the stored index wraps to 0, which
        // takes a seven-entry list; 9 mod 7 = 2 below agrees.
        prefs.edit().putInt("reminder_message_index", 6).commit()
        val last = fireAlarm()!!
        assertEquals(HourlyReminderReceiver.CHANNEL_ID, last.channelId)
        assertEquals(HourlyReminderReceiver.DISCONNECTED_REMINDERS[6].title, last.title)
        assertEquals(HourlyReminderReceiver.DISCONNECTED_REMINDERS[6].actionText, last.actions.single().title)
        assertEquals(0, prefs.getInt("reminder_message_index", -1))
        assertEquals(HourlyReminderReceiver.DISCONNECTED_REMINDERS[0].title, fireAlarm()!!.title)

        // A stale index beyond the list is taken modulo its size.
        prefs.edit().putInt("reminder_message_index", 9).commit()
        assertEquals(HourlyReminderReceiver.DISCONNECTED_REMINDERS[2].title, fireAlarm()!!.title)
        assertEquals(3, prefs.getInt("reminder_message_index", -1))
    }

    @Test
    fun vpnOnWithoutProPostsUpgradeReminder() {
        // Connected states show the upgrade reminder and leave the rotation index at 4.
        prefs.edit().putInt("reminder_message_index", 4).commit()
        HourlyReminderReceiver.isVpnActive = true
        val upgrade = fireAlarm()!!
        assertEquals(HourlyReminderReceiver.PRO_UPGRADE_REMINDER.title, upgrade.title)
        // The upgrade tap carries auto_connect false, whereas disconnected reminders carry true.
        assertEquals(false, shadowOf(upgrade.contentIntent).savedIntent.getBooleanExtra("auto_connect", true))

        // The saved pref counts as connected too, after the in-memory flag is lost.
        HourlyReminderReceiver.isVpnActive = false
        prefs.edit().putBoolean("is_vpn_connected", true).commit()
        assertEquals(HourlyReminderReceiver.PRO_UPGRADE_REMINDER.title, fireAlarm()!!.title)
        assertEquals(4, prefs.getInt("reminder_message_index", -1))
    }

    @Test
    fun vpnOnWithProPostsNothing() {
        prefs.edit().putBoolean("is_pro_user", true).commit()
        HourlyReminderReceiver.isVpnActive = true
        assertNull(fireAlarm())
    }

    @Test
    fun bootAndUpdateRearmWithoutReminder() {
        // Both system events must re-arm one alarm and post nothing.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            alarms.getNextScheduledAlarm()
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            assertOneAlarmAnHourAhead()
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }

    @Test
    fun tappingReminderOpensApp() {
        val reminder = fireAlarm()!!
        // The notification body and its single action button must each open the app the same way.
        for (tap in listOf(reminder.contentIntent, reminder.actions.single().actionIntent)) {
            tap.send()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            // Flags are compared exactly, so any extra flag fails the test.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.flags)
            assertTrue(opened.getBooleanExtra("auto_connect", false))
        }

        // Without a NotificationManager nothing is posted and the rotation stays put.
        manager.cancelAll()
        // Only the notification service resolves to null; alarms and preferences still work.
        val noManager = object : ContextWrapper(app) {
            override fun getSystemService(name: String) =
                if (name == Context.NOTIFICATION_SERVICE) null else super.getSystemService(name)
        }
        HourlyReminderReceiver.showBeautifulReminder(noManager)
        assertTrue(notifications.allNotifications.isEmpty())
        // The firing above showed entry 0 and stored 1; the failed post must not advance it.
        assertEquals(1, prefs.getInt("reminder_message_index", -1))
    }
}
