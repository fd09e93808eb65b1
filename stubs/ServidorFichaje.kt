/*
 * Stand-in for the app's PHP back end (red/loginapp.php and red/get_api.php), which can't be had here.
 * A small working server on 127.0.0.1: it signs in the users that it is given, keeps each day's
 * periods in memory and stamps them with `reloj`. Compiled with the tests only, not into the app.
 */
package com.example.android.fichaje

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

class ServidorFichaje(usuarios: String) {
    var reloj: Clock = Clock.systemDefaultZone()

    private class Periodo(val entrada: LocalTime, var salida: LocalTime? = null)

    private val usuarios = JSONArray(usuarios).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .associateBy { it.getString("nif") }
    private val periodos = mutableMapOf<Pair<String, LocalDate>, MutableList<Periodo>>()
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    fun start(): String {
        servidor.createContext("/red/loginapp.php") { responder(it, ::login) }
        servidor.createContext("/red/get_api.php") { responder(it, ::api) }
        servidor.start()
        return "http://127.0.0.1:${servidor.address.port}"
    }

    fun stop() = servidor.stop(0)

    private fun responder(exchange: HttpExchange, manejar: (JSONObject) -> JSONObject) {
        val cuerpo = manejar(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, cuerpo.size.toLong())
        exchange.responseBody.use { it.write(cuerpo) }
    }

    private fun fallo(clave: String, mensaje: String) = JSONObject().put("status", "false").put(clave, mensaje)

    private fun login(peticion: JSONObject): JSONObject {
        val nif = peticion.optString("nif")
        val password = peticion.optString("password")
        if (nif.isEmpty() || password.isEmpty()) return fallo("message", "Introduzca NIF y contraseña")
        val usuario = usuarios[nif]
        if (usuario == null || usuario.getString("password") != password) return fallo("message", "NIF o contraseña incorrectos")
        val datos = JSONObject().put("nif", nif).put("valid_user", usuario.getString("nombre"))
            .put("fecha", LocalDate.now(reloj).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
        return JSONObject().put("status", "true").put("data", JSONArray().put(datos))
    }

    private fun api(peticion: JSONObject): JSONObject {
        val nif = peticion.optString("nif")
        val usuario = usuarios[nif]
        val hoy = periodos.getOrPut(nif to LocalDate.now(reloj)) { mutableListOf() }
        val abierto = hoy.lastOrNull()?.takeIf { it.salida == null }
        val ahora = LocalTime.now(reloj).withSecond(0).withNano(0)
        when (peticion.optString("accion")) {
            "ent" -> return when {
                usuario == null -> fallo("msg", "Usuario desconocido<br>")
                abierto != null -> fallo("msg", "Ya hay una entrada sin salida<br>")
                else -> registrado("Entrada", ahora).also { hoy.add(Periodo(ahora)) }
            }
            "sal" -> return when {
                usuario == null -> fallo("msg", "Usuario desconocido<br>")
                abierto == null -> fallo("msg", "No hay ninguna entrada sin salida<br>")
                else -> registrado("Salida", ahora).also { abierto.salida = ahora }
            }
        }
        val conHorario = usuario != null && !usuario.isNull("horario")
        val minutos = hoy.sumOf { p -> p.salida?.let { Duration.between(p.entrada, it).toMinutes() } ?: 0 }
        val dia = JSONObject()
            .put("entrada", JSONArray(hoy.map { "${it.entrada}" }))
            .put("salida", JSONArray(hoy.map { it.salida?.toString() ?: JSONObject.NULL }))
            .put("tiempototal", "%d:%02d".format(minutos / 60, minutos % 60))
            .put("obs", usuario?.opt("obs") ?: JSONObject.NULL)
        return JSONObject().put("status", "${hoy.isNotEmpty()}")
            .put("aviso", usuario?.opt("aviso") ?: JSONObject.NULL)
            .put("horario", usuario?.opt("horario") ?: JSONObject.NULL)
            .put("entrada", "${conHorario && abierto == null}")
            .put("salida", "${conHorario && abierto != null}")
            .put("data", JSONArray().put(dia))
    }

    private fun registrado(que: String, hora: LocalTime) = JSONObject().put("status", "true").put("msg", "$que registrada a las $hora<br>")
}
