package com.example.android.fichaje

import android.os.Looper

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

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
    private var cuerpo = ""
    private val fijo = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.requestBody.readBytes(); it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(cuerpo.toByteArray()) } }
        start()
    }

    @Before
    fun arrancar() {
        System.setProperty("fichaje.servidor", servidor.start())
    }

    @After
    fun parar() {
        servidor.stop()
        fijo.stop(0)
        System.clearProperty("fichaje.servidor")
    }

    /** Points HttpTask at a server that answers every request with [cuerpo], as a back end might */
    fun responderSiempre(cuerpo: String) {
        this.cuerpo = cuerpo
        System.setProperty("fichaje.servidor", "http://127.0.0.1:${fijo.address.port}")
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
