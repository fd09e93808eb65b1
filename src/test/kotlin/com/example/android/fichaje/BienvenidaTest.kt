/*
 * Drives Bienvenida under Robolectric against the ServidorFichaje server from ConServidor, for
 * Ana's nif. hora fixes the server's clock, fichar makes a clock-in through HttpTask, and abrir
 * opens the screen and idles the main looper until the answer has filled the fichajes text. The
 * checks then read views, started intents and the insertar value in SharedPreference.
 */
package com.example.android.fichaje

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import java.time.Clock
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BienvenidaTest : ConServidor() {

    /**
     * Same nif as Ana, the first user given to the server in ConServidor, whose horario is
     * 08:00-14:00.
     */
    private val nif = "12345678Z"

    /** The stand-in's clock at this hour of today */
    private fun hora(hora: String) {
        val zona = ZoneId.systemDefault()
        // A fixed clock at today's date and this time, so the periods the server records next
        // carry it; after hora("10:30") a "sal" closes the open period at 10:30.
        servidor.reloj = Clock.fixed(LocalDate.now().atTime(LocalTime.parse(hora)).atZone(zona).toInstant(), zona)
    }

    private fun fichar(accion: String, a: String) {
        hora(a)
        var hecho = false
        HttpTask { hecho = true }.execute("POST", "https://api.example/red/get_api.php", """{"nif":"$nif","accion":"$accion"}""")
        // takeIf turns false into null, so esperar keeps idling the looper until the callback has
        // run.
        esperar { hecho.takeIf { it } }
    }

    /** Bienvenida as MainActivity (or a registration) opens it, once the server has answered */
    private fun abrir(intent: Intent = Intent(app, Bienvenida::class.java)): Bienvenida {
        intent.putExtra("nif", nif).putExtra("nombre", "Ana").putExtra("fecha", "17/12/2026")
        val activity = Robolectric.buildActivity(Bienvenida::class.java, intent).setup().get()
        // fichajes stays empty until the answer is shown.
        esperar { texto(activity, R.id.fichajes).ifEmpty { null } }
        return activity
    }

    private fun texto(activity: Bienvenida, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visible(activity: Bienvenida, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsTodaysClockInsAndTheButtonThatTheServerAllows() {
        hora("09:00")
        // No periods yet: the user has a horario and no open period, so the server allows entrada.
        val sinPeriodos = abrir()
        assertEquals("Sin periodos laborales realizados", texto(sinPeriodos, R.id.fichajes))
        assertTrue(visible(sinPeriodos, R.id.regentrada))

        fichar("ent", "08:00")
        fichar("sal", "10:30")
        fichar("ent", "11:00")
        val activity = abrir()
        assertEquals("12345678Z Ana", texto(activity, R.id.usunif))
        assertEquals("Reunión a las 9", texto(activity, R.id.aviso).trim())
        assertEquals("Horario: 08:00-14:00", texto(activity, R.id.horariot))
        assertEquals("Fichajes realizados", texto(activity, R.id.fichajes))
        // Only closed periods count: 08:00 to 10:30 is 150 minutes, shown as 2:30, and the open
        // 11:00 period adds 0.
        assertEquals("Tiempo fichado: 2:30", texto(activity, R.id.tiempototal))
        assertEquals("Sin incidencias", texto(activity, R.id.obs))
        val tabla = activity.findViewById<LinearLayout>(R.id.tablaview).getChildAt(0) as TableLayout
        val celdas = (0 until tabla.childCount).flatMap { f ->
            (tabla.getChildAt(f) as TableRow).let { fila -> (0 until fila.childCount).map { (fila.getChildAt(it) as TextView).text.toString() } }
        }
        // A header row, then one row per period; the open period's null salida shows as an empty
        // cell.
        assertEquals(listOf("entrada", "salida", "08:00", "10:30", "11:00", ""), celdas)
        assertTrue(visible(activity, R.id.regsalida))
        assertTrue(!visible(activity, R.id.regentrada))

        // Opening the screen asks NotifService to replace the reminders with this horario.
        val servicio = shadowOf(activity).nextStartedService
        assertEquals(NotifService::class.java.name, servicio.component!!.className)
        assertEquals("08:00-14:00", servicio.getStringExtra("horario"))
        assertEquals("si", servicio.getStringExtra("cambiar"))
    }

    @Test
    fun twoPeriodsInTheDataGoInOneTableAndAnAnswerThatIsNotJsonIsLeft() {
        // A fixed answer with two entries in data, which the screen puts into one table.
        responderSiempre("""{"status": "true", "aviso": null, "horario": "08:00-14:00", "entrada": "true", "salida": "false", "data": [
            {"entrada": ["08:00"], "salida": ["10:00"], "tiempototal": "2:00", "obs": ""},
            {"entrada": ["11:00"], "salida": ["12:00"], "tiempototal": "3:00", "obs": ""}]}""")
        val tablas = abrir().findViewById<LinearLayout>(R.id.tablaview)
        assertEquals(1, tablas.childCount)
        assertEquals(4, (tablas.getChildAt(0) as TableLayout).childCount)

        responderSiempre("<html>Error</html>")
        val activity = Robolectric.buildActivity(Bienvenida::class.java, Intent(app, Bienvenida::class.java)
            .putExtra("nif", nif).putExtra("nombre", "Ana").putExtra("fecha", "17/12/2026")).setup().get()
        activity.findViewById<View>(R.id.regentrada).performClick()
        // HttpTasks run one after the other: once this one has answered, so have the screen's two
        fichar("ent", "09:00")
        // No answer could be read, so fichajes keeps its empty text and nothing is started.
        assertEquals("", texto(activity, R.id.fichajes))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun registersOnceUntilTheAppIsClosed() {
        hora("09:00")
        val activity = abrir()
        activity.findViewById<View>(R.id.regentrada).performClick()
        val registrada = esperar { shadowOf(activity).nextStartedActivity }
        // A registration leaves insertar as no and starts an activity whose intent carries reg
        // noreg.
        assertEquals("no", SharedPreference(app).getValueString("insertar"))
        assertEquals("noreg", registrada.getStringExtra("reg"))
        val tras = abrir(registrada)
        // The screen that this intent opens shows the server's message and neither button.
        assertEquals("Entrada registrada a las 09:00", texto(tras, R.id.aviso))
        assertTrue(!visible(tras, R.id.regentrada) && !visible(tras, R.id.regsalida))

        val otra = abrir()
        // While insertar is no, a fresh screen refuses to register again.
        assertTrue(texto(otra, R.id.aviso).endsWith("Es necesario cerrar la aplicación antes\n de volver a registrar"))
        assertTrue(!visible(otra, R.id.regentrada) && !visible(otra, R.id.regsalida))

        // the first screen, still showing its button: the stand-in refuses a second entrada
        activity.findViewById<View>(R.id.regentrada).performClick()
        esperar { activity.findViewById<View>(R.id.regentrada).takeIf { it.visibility == View.GONE } }
        // The open 09:00 period makes the server refuse, and the screen hides regentrada.
        assertEquals("Ya hay una entrada sin salida", texto(activity, R.id.aviso))
        assertTrue(!visible(activity, R.id.regsalida))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun closeKeepsInsertarTrueAndBackGoesToTheBackground() {
        val activity = abrir()
        activity.onBackPressed()
        // Back moves the task to the background instead of finishing.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        activity.findViewById<View>(R.id.btncerrar).performClick()
        // Closing stores insertar as true and finishes the screen.
        assertEquals("true", SharedPreference(app).getValueString("insertar"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signOutForgetsTheCredentialsAndStartsMainActivityOnAClearedTask() {
        SharedPreference(app).save("user", nif)
        val activity = abrir()
        activity.findViewById<View>(R.id.btn).performClick()
        assertNull(SharedPreference(app).getValueString("user"))
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Exactly these two flags, so MainActivity starts on an emptied task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        assertTrue(activity.isFinishing)
    }
}
