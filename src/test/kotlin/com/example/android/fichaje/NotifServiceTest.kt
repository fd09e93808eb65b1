/*
 * Runs NotifService under Robolectric. Two scheduling starts check that alarms are set only for
 * hours still ahead and that the second start replaces the first. The saved intent of the
 * remaining alarm is then fed back to check the posted notification.
 */
package com.example.android.fichaje

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent

import java.util.Calendar

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Creates the service and delivers one start command with flags 0 and startId 1.
     */
    private fun start(intent: Intent) = Robolectric.buildService(NotifService::class.java, intent).create().startCommand(0, 1)

    private fun schedule(horario: String) =
        start(Intent(app, NotifService::class.java).putExtra("horario", horario).putExtra("cambiar", "si"))

    @Test
    fun alarmsForTheHoursAheadReplaceTheOldOnesAndPostTheNotification() {
        // 00:00 is behind now and 23:58, 23:59 ahead, once the last two minutes of the day are past
        while (Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) == 23 && it.get(Calendar.MINUTE) >= 58 }) Thread.sleep(1000)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        schedule("00:00-23:58")
        // 00:00 is already past, so only 23:58 gets an alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
        // The first alarm is cancelled; "null" matches no hour and is skipped, leaving 23:59.
        schedule("00:00-23:59/null")
        val alarm = alarms.scheduledAlarms.single()
        val at = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        assertEquals(at.timeInMillis, alarm.triggerAtMs)

        start(shadowOf(alarm.operation).savedIntent)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Fich", notification.channelId)
        // 23:59 is the second hour of its range, so the tipo is salida.
        assertEquals("Son las 23:59: hora de registrar la salida", notification.extras.getString(Notification.EXTRA_TEXT))
    }
}
