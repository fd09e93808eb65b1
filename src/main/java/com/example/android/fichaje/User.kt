/*
 * Holds the signed-in worker as five nullable strings, each null until set; three of them have
 * setters, all five have getters, and toString prints every field.
 */
package com.example.android.fichaje

/**
 * The signed-in worker, as the login server gives it
 */
class User {
    private var nif: String? = null
    private var nombre: String? = null
    private var email: String? = null
    private var tlf: String? = null
    private var fecha: String? = null

    fun getNif() = nif
    fun setNif(nif: String) { this.nif = nif }
    fun getNombre() = nombre
    fun setNombre(nombre: String) { this.nombre = nombre }
    fun getFecha() = fecha
    fun setFecha(fecha: String) { this.fecha = fecha }
    fun getEmail() = email
    fun getTlf() = tlf

    override fun toString() = "User(nif=$nif, nombre=$nombre, email=$email, tlf=$tlf, fecha=$fecha)"
}
