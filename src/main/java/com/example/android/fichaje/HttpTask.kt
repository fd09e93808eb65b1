package com.example.android.fichaje

import android.os.AsyncTask

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Class to perform Async request for server
 *
 * Basic check => callback
 *
 */
class HttpTask(
        var callback: (String?) -> Unit
): AsyncTask<String, Unit, String>(){

    override fun doInBackground(vararg params: String?): String? {
        val url: URL
        val conn: HttpURLConnection
        val jsonValue: String


        // set the connection configuration
        // (the system property fichaje.servidor, when set, replaces the scheme and host: the back-end stand-in)
        url = URL(System.getProperty("fichaje.servidor")?.let { it + URL(params[1]).file } ?: params[1])
        conn = url.openConnection() as HttpURLConnection
        conn.readTimeout = 10000


                conn.connectTimeout = 10000

                conn.requestMethod = params[0]

        // POST configuration
        if (params[0] == "POST"){
            conn.instanceFollowRedirects = false
            conn.doOutput = true
            conn.doInput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        // request
        try {
            // set JSON data (POST)
            if (params[0] == "POST") {
                conn.connect()
                val os = conn.outputStream
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(params[2])
                writer.flush()
                writer.close()
                os.close()
            }
            // check connection response
            val rc = conn.responseCode
            if (rc != HttpURLConnection.HTTP_OK) {
                println("ERROR " + conn.responseCode)
                return null
            }
            // Response
            val inputStream = BufferedInputStream(conn.inputStream)
            jsonValue = readStream(inputStream)
            // an answer that isn't JSON fails like no answer
            JSONObject(jsonValue)
        }catch (e:Exception){
            // Exceptions
            e.printStackTrace()
            return null
        }finally {
            // Force disconnect
            conn.disconnect()
        }
        return jsonValue
    }

    fun readStream(inputStream: BufferedInputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()
        bufferedReader.forEachLine { stringBuilder.append(it) }
        return stringBuilder.toString()
    }

    // override on postexecutecallback
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // do what callback want to do with result (null on failure)
        callback.invoke(result)
    }
}
