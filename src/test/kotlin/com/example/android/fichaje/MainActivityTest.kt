/*
 * Drives MainActivity under Robolectric against the ServidorFichaje server from ConServidor.
 * signIn fills the form and clicks login, and bienvenida waits on the main looper for the activity
 * that the sign-in starts. The tests check that intent's extras, the remembered session in
 * SharedPreference, and how the form recovers from a refusal, an unusable answer or a non-JSON
 * body.
 */
package com.example.android.fichaje

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ConServidor() {

    /** MainActivity as Robolectric launches the manifest's launcher */
    private fun launch(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Checks that the manifest's launcher is MainActivity before starting it as the system
        // would.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Robolectric's Activity.getCurrentFocus() gives only what is set here: the window's focus, as on a device
        shadowOf(activity).setCurrentFocus(activity.window.currentFocus)
        return activity
    }

    private fun signIn(nif: String, password: String, remember: Boolean = false) = launch().also {
        it.findViewById<EditText>(R.id.etnie).setText(nif)
        it.findViewById<EditText>(R.id.etpassword).setText(password)
        it.findViewById<CheckBox>(R.id.sesioncheck).isChecked = remember
        it.findViewById<Button>(R.id.btn_login).performClick()
    }

    /**
     * Null until the sign-in's answer has started an activity, so esperar keeps idling the looper.
     */
    private fun bienvenida(activity: MainActivity): Intent = esperar { shadowOf(activity).nextStartedActivity }

    @Test
    fun signInOpensBienvenidaAndKeepsNothingUnticked() {
        val activity = signIn("12345678Z", "clave")
        assertNotNull(activity.supportActionBar)
        // By now the activity has created the Fich channel that NotifService posts on.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("Fich"))
        val intent = bienvenida(activity)
        assertEquals(Bienvenida::class.java.name, intent.component!!.className)
        assertEquals("12345678Z", intent.getStringExtra("nif"))
        assertEquals("Ana", intent.getStringExtra("nombre"))
        // The server stamps fecha with its clock, here the system one, as today in dd/MM/yyyy.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), intent.getStringExtra("fecha"))
        // With the box unticked, no user is kept.
        assertNull(SharedPreference(app).getValueString("user"))
    }

    @Test
    fun rememberedSessionSignsInByItselfNextTime() {
        bienvenida(signIn("12345678Z", "clave", remember = true))
        // The next launch finds the kept session, ticks the box and signs in with no click.
        val next = launch()
        assertTrue(next.findViewById<CheckBox>(R.id.sesioncheck).isChecked)
        assertEquals("Ana", bienvenida(next).getStringExtra("nombre"))
    }

    @Test
    fun refusedSignInShowsTheMessageAndFreesTheButton() {
        // A wrong password makes the server answer with status false and this message.
        val activity = signIn("12345678Z", "mala")
        esperar { activity.findViewById<TextView>(R.id.errortext).text.toString().ifEmpty { null } }
        assertEquals("NIF o contraseña incorrectos", activity.findViewById<TextView>(R.id.errortext).text.toString())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.gifcarga).visibility)
        assertTrue(activity.findViewById<Button>(R.id.btn_login).isClickable)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun noAnswerOrOneThatIsNotJsonShowsAnErrorAndFreesTheButton() {
        // Saved credentials make the launch sign in by itself.
        SharedPreference(app).save("user", "12345678Z")
        SharedPreference(app).save("password", "clave")
        // Appending /fuera changes the address that requests go to, so this automatic sign-in gets
        // no usable answer; the test only waits for some error text.
        System.setProperty("fichaje.servidor", System.getProperty("fichaje.servidor") + "/fuera")
        val activity = launch()
        val error = activity.findViewById<TextView>(R.id.errortext)
        esperar { error.text.toString().ifEmpty { null } }

        responderSiempre("<html>Error</html>")
        // Cleared so that the wait below sees the new error, not the first one.
        error.text = ""
        activity.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals("Error de conexión", esperar { error.text.toString().ifEmpty { null } })
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.gifcarga).visibility)
        assertTrue(activity.findViewById<Button>(R.id.btn_login).isClickable)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
