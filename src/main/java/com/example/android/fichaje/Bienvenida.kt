package com.example.android.fichaje

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

class Bienvenida : AppCompatActivity() {
    private lateinit var tabla: TextView
    private lateinit var usunif: TextView
    private lateinit var usufecha: TextView
    private lateinit var horario: TextView
    private lateinit var aviso: TextView
    private lateinit var obs:TextView
    private lateinit var tablav: LinearLayout
    private lateinit var fichajes:TextView
    private lateinit var tiempototal:TextView
    private lateinit var btnlogout: Button
    private lateinit var btnshut: Button
    private lateinit var btnentrada: Button
    private lateinit var btnsalida: Button

    fun log_out(){
        val nuevoform= Intent(this,MainActivity::class.java)
        nuevoform.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(nuevoform)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bienvenida)

        val intentserv = Intent(this, NotifService::class.java)
        usunif = findViewById(R.id.usunif)
        usufecha = findViewById(R.id.usufecha)
        fichajes = findViewById(R.id.fichajes)
        aviso = findViewById(R.id.aviso)
        horario = findViewById(R.id.horariot)
        tiempototal = findViewById(R.id.tiempototal)
        obs = findViewById(R.id.obs)
        tablav = findViewById(R.id.tablaview)
        btnlogout=findViewById(R.id.btn)
        btnshut=findViewById(R.id.btncerrar)
        btnentrada=findViewById(R.id.regentrada)
        btnsalida=findViewById(R.id.regsalida)


        var nif = intent.getStringExtra("nif")
        var nombre = intent.getStringExtra("nombre")
        var fecha = intent.getStringExtra("fecha")
        var reg = intent.getStringExtra("reg")
        var horariostr = "--no definido"
        var sharedPreference=SharedPreference(this)
        var regbool=sharedPreference.getValueString("insertar")


        val regex = "<br>".toRegex()
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.getString("msg") != null) {
                var msg = bundle.getString("msg")
                msg = regex.replace(msg!!, "")
                aviso.text=msg
            } else {
                aviso.setText("")
            }
        }
        usunif.setText("" + nif + " " + nombre)
        usufecha.setText(fecha)



        /**
            Event listeners Botones
         */
        btnlogout.setOnClickListener{
            sharedPreference.clearSharedPreference()
            log_out()
        }
        btnshut.setOnClickListener{
            sharedPreference.save("insertar","true")
            moveTaskToBack(true)
            finishAffinity()
        }
        btnentrada.setOnClickListener{
            insertarEntrada(nif!!,"ent",nombre!!,fecha!!)
        }
        btnsalida.setOnClickListener{
            insertarEntrada(nif!!,"sal",nombre!!,fecha!!)
        }




        /**
         Función que solicita los datos de fichajes para crear la tabla con su contenido
         **/

        val tableLayout=TableLayout(this).also {
            it.layoutParams= TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT)
            //la entrada son las filas y salida las columnas
        }
        fun createTable(rows: Int, cols:Int,arrayent: JSONArray,arraysal: JSONArray) {
            val row0=TableRow(this)
            for (i in 0..cols - 1) {
                val tv= TextView(this).also {
                    it.layoutParams=TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT)
                    when(i){
                        0 -> it.text="entrada"    //columna con título entrada (i=0)
                        1 -> it.text="salida"     //idem pero con título salida (i=1)
                        else -> it.text="error"
                    }
                    it.textSize=14F
                    it.setTextColor(Color.parseColor("#0A29F0"))
                    it.setPadding(40,10,40,10)
                    it.setGravity(Gravity.CENTER)
                }
                row0.addView(tv)
                row0.setGravity(Gravity.CENTER)
            }
            tableLayout.addView(row0)
            for (i in 0..rows-1) {
                var row=TableRow(this)
                row.setGravity(Gravity.CENTER)
                row.layoutParams= ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                //control de que no haya campos salida vacíos que revienten al generar la tabla
                var elementosalida:String?=null
                if (arraysal.getString(i)=="null"){
                    elementosalida=""
                }
                else {
                    elementosalida = arraysal.getString(i)
                }
                for (j in 0..cols - 1) {
                    var tv= TextView(this).also{
                        it.layoutParams=TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT)
                        when(j){
                            0 -> it.text = arrayent.getString(i)               //entrada de la fila i
                            1 -> it.text = elementosalida                      //salida de la fila i
                            else -> it.text="error"
                        }
                        it.textSize=13F
                        it.setTextColor(Color.parseColor("#000000"))
                        it.setPadding(40,10,40,10)
                        it.setGravity(Gravity.CENTER)
                    }
                    row.addView(tv)
                }
                tableLayout.addView(row)

            }

            // once: each further period's rows go into the same table
            if (tableLayout.parent == null) tablav.addView(tableLayout)
        }


        /**
         * Envío de nif al servidor para recibir los tiempos disponibles según si es laboral o no
         */

        var json2 = JSONObject()
        json2.put("nif",nif)

        HttpTask { str ->
            if (str == null) {
                println("connection error")
                return@HttpTask
            }
            println(str)
            val json_res = JSONObject(str)
            //control si hay mensajes del usuario a mostrar
            var avisomsg = if(json_res.getString("aviso")=="null"){""}
                           else{regex.replace(json_res.getString("aviso"), "")}

            if(reg==null){
             aviso.append("\n\n$avisomsg")
               //control para evitar problemas de doble registro en caso de no refrescarse la apl
             //si la aplicación ya registró el fichaje debe cerrarse antes de volver a registrar
               if(regbool=="no"){
                 aviso.append("\n\nEs necesario cerrar la aplicación antes\n de volver a registrar")
                }

            }

            //dar soporte al horario para que el servicio de notificaciones sepa que horas avisar
            horariostr=json_res.getString("horario")
            horario.append(horariostr)
       //añadir horario al intent del servicio para crear las notificaciones
            intentserv.putExtra("horario",horariostr)
                        intentserv.putExtra("cambiar","si")
                        startService(intentserv)


            if (json_res.getString("status").equals("true")) {

              //si no hay msg de actualización y la aplicación no ha hecho un registro
              // entonces se puede rellenar y funcionar normalmente
              if (reg==null && regbool!="no") {
                    if (json_res.getString("entrada") == "true") {
                        btnentrada.visibility=View.VISIBLE
                        btnsalida.visibility=View.INVISIBLE
                   } else {
                        if (json_res.getString("salida") == "true") {
                            btnsalida.visibility=View.VISIBLE
                            btnentrada.visibility=View.INVISIBLE
                        } else {
                            btnentrada.visibility=View.GONE
                            btnsalida.visibility=View.GONE
                        }
                    }
                }
             else{
                 val fichajest=findViewById<TextView>(R.id.fichajest)
                 val params=fichajest.layoutParams as LinearLayout.LayoutParams
                 //ocultar botones de registro
                 btnentrada.visibility=View.GONE
                 btnsalida.visibility=View.GONE
                }

                //crear array
                var jsonArray = JSONArray(json_res.getString("data"))
                fichajes.setText("Fichajes realizados")
                var arrayent = JSONArray()
                var arraysal = JSONArray()
                var tiempoArray= JSONArray()

                for (i in 0..jsonArray.length()-1) {
                    val item = jsonArray.getJSONObject(i)
                    arrayent=item.getJSONArray("entrada")
                    arraysal=item.getJSONArray("salida")
                    if(arrayent.length()>1 || arraysal.getString(0)!="null"){

                    var tiempototals=item.getString("tiempototal")
                        var obss=item.getString("obs")
                        tiempototal.setText("Tiempo fichado: "+tiempototals)
                        obs.setText(obss)
                    }
                    else{
                        tiempoArray.put("")
                    }
                    createTable(arrayent.length(),2,arrayent,arraysal)
                }

            } else {//aviso si no es correcto por cualquier validación
                btnentrada.visibility=View.VISIBLE
                fichajes.setText("Sin periodos laborales realizados")
            }
        }.execute("POST","https://api.example/red/get_api.php", json2.toString())



    }//final oncreate


    //añade las horas a las que debe generar las notificaciones de info el servicio de notifs.
    private fun establecerNotifs(horario:String) {
        val date = Calendar.getInstance()
        val horarios=horario.split("/")
        for(horarioItem in horarios){

            Log.d("horarios: ",horarioItem)
            val horas= horarioItem.split("-")
            for(horaItem in horas){
                Log.d("horas: ",horaItem)
                val mitades=horaItem.split(":")
                var hora=mitades[0].toInt()
                var minuto=mitades[1].toInt()


                //programar eventos
                val mifecha=GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), hora, minuto)
                val mife=mifecha.time

                Timer("nose", true).schedule(object : TimerTask() {
                    override fun run() {
                        Log.d("thistagg", "hola mundoo");

                    }
                }, mife, 3000)
            }
        }




    }


    /**
     * Al pulsar el botón atrás la app pasa a segundo plano en lugar de volver a la actividad previa.
     */

    override fun onBackPressed() {
        moveTaskToBack(true);
    }


    private fun insertarEntrada(nif:String,proceso:String,nombre:String,fecha:String){
        val json3= JSONObject()
        json3.put("nif",nif)
        json3.put("accion",proceso)
        val regex = "<br>".toRegex()
        var sprefe=SharedPreference(this)//control antirebotado
        HttpTask { str ->
            if (str == null) {
                println("connection error")
                return@HttpTask
            }
            println(str)
            val json_res = JSONObject(str)

            if (json_res.getString("status").equals("true")) {//exito
                sprefe.save("insertar","no")
                val intent= Intent(this,Bienvenida::class.java)
                intent.putExtra("msg", json_res.getString("msg"))
                intent.putExtra("nif",nif)
                intent.putExtra("nombre",nombre)
                intent.putExtra("fecha",fecha)
                intent.putExtra("reg","noreg")
                startActivity(intent)
            }else{//si no pues se desabilitan los botones y a aguantar el rebotado
                aviso.text = regex.replace(json_res.getString("msg"), "")
                btnentrada.visibility=View.GONE
                btnsalida.visibility=View.GONE

            }//else fin
        }.execute("POST","https://api.example/red/get_api.php", json3.toString())//HttpTask fin
    }

}
