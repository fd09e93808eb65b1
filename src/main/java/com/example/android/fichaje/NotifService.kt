package com.example.android.fichaje

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.util.Calendar

/**
 * Reminders at the hours of the schedule
 *
 * Started with "horario" ("08:00-14:00/16:00-18:00") and cambiar="si": sets an alarm for each hour
 * still ahead today, in place of those set before.
 * Started by one of those alarms ("hora", "tipo"): posts the notification on channel "Fich".
 */
class NotifService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val hora = intent?.getStringExtra("hora")
        if (hora != null) {
            notificar(hora, intent.getStringExtra("tipo"))
        } else if (intent?.getStringExtra("cambiar") == "si") {
            programar(intent.getStringExtra("horario"))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun alarma(codigo: Int, intent: Intent, flags: Int) =
        PendingIntent.getService(this, codigo, intent, flags or PendingIntent.FLAG_IMMUTABLE)

    private fun programar(horario: String?) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // a new schedule replaces the alarms set before
        var codigo = 0
        while (true) {
            val anterior = alarma(codigo++, Intent(this, NotifService::class.java), PendingIntent.FLAG_NO_CREATE) ?: break
            alarmManager.cancel(anterior)
            anterior.cancel()
        }
        codigo = 0
        val ahora = Calendar.getInstance()
        // "/" between ranges, "-" inside one: the first hour of a range is an entrada, the second a salida
        for (rango in horario.orEmpty().split("/")) {
            rango.split("-").forEachIndexed { i, horaItem ->
                val mitades = HORA.matchEntire(horaItem.trim())?.groupValues ?: return@forEachIndexed
                val cuando = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, mitades[1].toInt())
                    set(Calendar.MINUTE, mitades[2].toInt())
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                if (cuando.after(ahora)) {
                    val intent = Intent(this, NotifService::class.java)
                        .putExtra("hora", mitades[0])
                        .putExtra("tipo", if (i == 0) "entrada" else "salida")
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cuando.timeInMillis,
                        alarma(codigo++, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                }
            }
        }
    }

    private fun notificar(hora: String, tipo: String?) {
        val notificacion = NotificationCompat.Builder(this, "Fich")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Fichaje")
            .setContentText("Son las $hora: hora de registrar la $tipo")
            .setAutoCancel(true)
            .build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(hora.hashCode(), notificacion)
    }

    companion object {
        private val HORA = Regex("([01]?\\d|2[0-3]):([0-5]\\d)")
    }
}
