package com.example.android.fichaje

import android.os.Looper

import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the back-end stand-in with two users and points HttpTask at it */
abstract class ConServidor {
    val app = RuntimeEnvironment.getApplication()
    val servidor = ServidorFichaje("""[
        {"nif": "12345678Z", "password": "clave", "nombre": "Ana", "horario": "08:00-14:00", "aviso": "Reunión a las 9<br>", "obs": "Sin incidencias"},
        {"nif": "87654321X", "password": "otra", "nombre": "Luis", "horario": null, "aviso": null, "obs": ""}]""")

    @Before
    fun arrancar() {
        System.setProperty("fichaje.servidor", servidor.start())
    }

    @After
    fun parar() {
        servidor.stop()
        System.clearProperty("fichaje.servidor")
    }

    /** Runs the main looper until [valor] gives something (HttpTask answers there) */
    fun <T> esperar(valor: () -> T?): T {
        val hasta = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            valor()?.let { return it }
            check(System.currentTimeMillis() < hasta) { "no answer in time" }
            Thread.sleep(20)
        }
    }
}
